package com.fentanix.apiimpl.util.classloader;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class loader for code that is not part of the engine's class path: the classes of a code
 * module (its content elements, class files or jars), the classes of given jars, and engine
 * classes that must be defined beside them (so that they link against the classes of this
 * loader). All other classes come from the parent (or, without one, the engine's loader).
 */
public class CodeModuleClassLoader extends ClassLoader {

    /** Loaders kept for reuse, by what they load. */
    private static final Map shared = new ConcurrentHashMap();

    /** Bytes of the classes and resources this loader defines itself, by path ("a/b/C.class"). */
    private final Map entries = new HashMap();
    /** Classes defined from the delegate's bytes. */
    private final Set ownClasses = new HashSet();
    private final ClassLoader delegate;
    private final boolean childFirst;

    private CodeModuleClassLoader(ClassLoader parent, boolean childFirst) {
        super(parent);
        this.delegate = parent != null ? parent : CodeModuleClassLoader.class.getClassLoader();
        this.childFirst = childFirst;
    }

    /**
     * A loader for the classes of a code module.
     *
     * @param childFirst whether the module's classes are looked up before the parent's
     * @param reuse whether a loader made before for the same module may be returned
     */
    public static ClassLoader getInstance(Id objectStoreId, Id codeModuleId, Connection connection, boolean childFirst,
            boolean reuse, ClassLoader parent) {
        String key = "cm:" + objectStoreId + ":" + codeModuleId;
        CodeModuleClassLoader cl = reuse ? (CodeModuleClassLoader) shared.get(key) : null;
        if (cl == null) {
            cl = new CodeModuleClassLoader(parent, childFirst);
            cl.loadCodeModule(objectStoreId, codeModuleId, connection);
            if (reuse)
                shared.put(key, cl);
        }
        return cl;
    }

    /**
     * A loader that defines the named class itself, from the parent's bytes, so the classes it
     * uses are looked up through this loader; a class of the engine's own class path keeps the
     * engine's loader.
     */
    public static ClassLoader getInstance(String className, boolean childFirst, boolean reuse, ClassLoader parent) {
        String key = "class:" + className;
        CodeModuleClassLoader cl = reuse ? (CodeModuleClassLoader) shared.get(key) : null;
        if (cl == null) {
            cl = new CodeModuleClassLoader(parent, childFirst);
            if (CodeModuleClassLoader.class.getClassLoader().getResource(path(className)) == null)
                cl.ownClasses.add(className);
            if (reuse)
                shared.put(key, cl);
        }
        return cl;
    }

    /**
     * A loader for the classes of the jars, together with the named engine classes (white
     * list), which it defines itself from the engine's bytes.
     */
    public static ClassLoader getInstance(List<URL> jarUrls, Collection<String> whiteList, boolean childFirst,
            boolean reuse, ClassLoader parent) {
        String key = "jars:" + jarUrls + ":" + whiteList;
        CodeModuleClassLoader cl = reuse ? (CodeModuleClassLoader) shared.get(key) : null;
        if (cl == null) {
            cl = new CodeModuleClassLoader(parent, childFirst);
            if (whiteList != null)
                cl.ownClasses.addAll(whiteList);
            if (jarUrls != null) {
                for (Iterator it = jarUrls.iterator(); it.hasNext();) {
                    URL url = (URL) it.next();
                    try {
                        InputStream in = url.openStream();
                        try {
                            cl.addJar(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { url });
                    }
                }
            }
            if (reuse)
                shared.put(key, cl);
        }
        return cl;
    }

    /** Reads the content elements of the code module: class files and jars. */
    private void loadCodeModule(Id objectStoreId, Id codeModuleId, Connection connection) {
        ObjectStoreImpl os = (ObjectStoreImpl) ObjectFactory.getInstance(new GlobalIdentity("ObjectStore", objectStoreId),
            null, (ConnectionImpl) connection);
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "ContentElements RetrievalName ElementSequenceNumber", null);
        IndependentObject cm = os.fetchObject("CodeModule", codeModuleId, filter);
        List elements = ((EngineObjectImpl) cm).getProperties().getDependentObjectListValue("ContentElements");
        if (elements == null)
            return;
        try {
            for (int i = 0; i < elements.size(); i++) {
                if (!(elements.get(i) instanceof ContentTransferImpl))
                    continue;
                ContentTransferImpl ct = (ContentTransferImpl) elements.get(i);
                InputStream cin = ct.accessContentStream();
                byte[] bytes;
                try {
                    bytes = readAll(cin);
                } finally {
                    cin.close();
                }
                String name = ct.getProperties().isPropertyPresent("RetrievalName")
                    ? ct.getProperties().getStringValue("RetrievalName") : null;
                if (name != null && name.toLowerCase().endsWith(".class"))
                    entries.put(classNameOf(bytes).replace('.', '/') + ".class", bytes);
                else if (isZip(bytes))
                    addJar(new ByteArrayInputStream(bytes));
                else if (name != null)
                    entries.put(name, bytes);
            }
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { codeModuleId });
        }
    }

    private void addJar(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
            if (!e.isDirectory())
                entries.put(e.getName(), readAll(zip));
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c == null) {
            if (isOwn(name) || (childFirst && entries.containsKey(path(name)))) {
                c = findClass(name);
            } else {
                try {
                    c = getParent() != null ? getParent().loadClass(name) : delegate.loadClass(name);
                } catch (ClassNotFoundException e) {
                    c = findClass(name);
                }
            }
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        byte[] bytes = (byte[]) entries.get(path(name));
        if (bytes == null && isOwn(name)) {
            InputStream in = delegate.getResourceAsStream(path(name));
            if (in != null) {
                try {
                    try {
                        bytes = readAll(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
        if (bytes == null)
            throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    public InputStream getResourceAsStream(String name) {
        byte[] bytes = (byte[]) entries.get(name);
        if (bytes != null)
            return new ByteArrayInputStream(bytes);
        return getParent() != null ? getParent().getResourceAsStream(name) : delegate.getResourceAsStream(name);
    }

    /** Whether this loader defines the class itself: a class it was given, or a nested class of one. */
    private boolean isOwn(String name) {
        return ownClasses.contains(name) || (name.indexOf('$') > 0 && ownClasses.contains(name.substring(0, name.indexOf('$'))));
    }

    private static String path(String className) {
        return className.replace('.', '/') + ".class";
    }

    private static boolean isZip(byte[] b) {
        return b.length > 3 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            out.write(b, 0, n);
        return out.toByteArray();
    }

    /** Reads the name of the class a class file defines, from its constant pool. */
    private static String classNameOf(byte[] classFile) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("Not a class file");
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 7:
                    classIndex[i] = in.readUnsignedShort();
                    break;
                case 8: case 16: case 19: case 20:
                    in.readUnsignedShort();
                    break;
                case 15:
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.readInt();
                    break;
                case 5: case 6:
                    in.readLong();
                    i++;
                    break;
                default:
                    throw new IOException("Bad constant pool tag " + tag);
            }
        }
        in.readUnsignedShort();
        int thisClass = in.readUnsignedShort();
        return utf8[classIndex[thisClass]].replace('/', '.');
    }
}
