/*
 * Adapts WebLogic's SSL socket factory to the standard javax.net.SocketFactory API. getDefault
 * lazily creates one shared wrapper; its constructor looks up the factory by reflection, calling
 * getDefaultJSSE, and keeps the result. Each createSocket overload forwards its arguments
 * unchanged to that stored factory.
 */
package com.fentanix.engine.util;

import com.fentanix.api.exception.ExceptionCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Socket factory that delegates to WebLogic's default JSSE SSL socket
 * factory, which is obtained through reflection.
 */
public class WebLogicSSLSocketFactoryWrapper extends SocketFactory
{
    /**
     * Singleton: Gets the single default instance of the
     * WebLogicSSLSocketFactoryWrapper
     *
     * @return the single default instance of the WebLogicSSLSocketFactoryWrapper
     */
    public static synchronized SocketFactory getDefault()
    {
        // This check runs under the class-wide lock from synchronized, so concurrent first calls
        // still create only one instance.
        if (mInstance == null)
        {
            mInstance = new WebLogicSSLSocketFactoryWrapper();
        }

        return mInstance;
    }

    /**
     * Constructs a new instance of WebLogicSSLSocketFactoryWrapper
     */
    private WebLogicSSLSocketFactoryWrapper()
    {
        // The WebLogic class is named by a string, so this code compiles without WebLogic classes
        // on the classpath.
        ReflectionHelper refHelper = new ReflectionHelper(
            ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
            "weblogic.security.SSL.SSLSocketFactory",
            false);

        // A returned object that is not a SocketFactory throws ClassCastException here, and
        // mInstance then stays null.
        mSSLFactory = (SocketFactory)refHelper.callMethod("getDefaultJSSE");
    }

    /**
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress,int)
     */
    public Socket createSocket(InetAddress host, int port)
                        throws IOException
    {
        // All four overloads forward to mSSLFactory, so callers get whatever sockets the WebLogic
        // factory creates.
        return mSSLFactory.createSocket(host, port);
    }

    /**
     * @see javax.net.SocketFactory#createSocket(java.lang.String,int)
     */
    public Socket createSocket(String host, int port)
                        throws IOException, UnknownHostException
    {
        return mSSLFactory.createSocket(host, port);
    }

    /**
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress,int,
     *                                           java.net.InetAddress,int)
     */
    public Socket createSocket(InetAddress host, int port,
                               InetAddress localAddr, int localPort)
                        throws IOException
    {
        return mSSLFactory.createSocket(host, port, localAddr, localPort);
    }

    /**
     * @see javax.net.SocketFactory#createSocket(java.lang.String,int,
     *                                             java.net.InetAddress,int)
     */
    public Socket createSocket(String host, int port,
                               InetAddress localAddr, int localPort)
                        throws IOException, UnknownHostException
    {
        return mSSLFactory.createSocket(host, port, localAddr, localPort);
    }

    /**
     * Read and written only inside getDefault, under its lock.
     */
    private static WebLogicSSLSocketFactoryWrapper mInstance = null;
    /**
     * Set once in the constructor and not reassigned afterwards.
     */
    private SocketFactory mSSLFactory = null;
}
