package com.fentanix.engine.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Looks up domain controllers and global catalogs through DNS SRV records under the domain's
 * _msdcs name.
 */
public class DNSutil {

  /**
   * Returns an array of directory server hosts and ports which is sorted by priority.
   * 
   * @param dnsHost
   *          to use in URL
   * @param isGlobalCatalog
   *          return a global catalog or a domain controller
   * @param domainDNSname
   *          domain name
   * @param siteName
   *          if null then will not look for closest host
   * @param retryWithoutSite
   *          true: look for the site, if not found look for the domain controller
   *          false: look for the site only
   * @return an array of directory server hosts and ports sorted by priority (lowest priority first)
   * @throws NamingException
   *           when DNS entry for domain controllers was not found
   */
  public static DirectoryServerHost[] getDomainController(String dnsHost, boolean isGlobalCatalog, String domainDNSname, String siteName, boolean retryWithoutSite)
      throws NamingException
  {
    // get attribute
    Attribute attr = getDomainControllerAttribute(dnsHost, isGlobalCatalog, domainDNSname, siteName, retryWithoutSite);
    if (attr == null)
    {
      throw new NamingException("Domain controller for domain " + domainDNSname + " was not found in DNS server " + dnsHost);
    }

    List dsServerList = new ArrayList();

    // build an array from the enumeration
    NamingEnumeration values = attr.getAll();
    while (values.hasMore())
    {
      String dc = values.next().toString();
      // An SRV value reads "priority weight port target". For example, "0 100 389
      // dc1.example.com." gives priority 0, port 389 and host dc1. The split is on a single space
      // or tab, so repeated whitespace shifts these indexes.
      String[] elements = dc.split("[ \t]");
      DirectoryServerHost h = new DirectoryServerHost();
      h.host = getHost(elements[3]);
      h.port = elements[2].trim();
      // A non-numeric priority throws NumberFormatException. Weight is never read.
      h.priority = Integer.parseInt(elements[0].trim());

      dsServerList.add(h);
    }

    DirectoryServerHost[] dsServers = (DirectoryServerHost[]) dsServerList.toArray(new DirectoryServerHost[dsServerList.size()]);

    // sort by priority
    if (dsServers.length <= 1)
    {
      return dsServers;
    }
    // Insertion sort, ascending by priority. The strict < keeps records with equal priority in the
    // order DNS returned them.
    for (int i = 1; i < dsServers.length; i++)
    {
      DirectoryServerHost tmp = dsServers[i];
      int k;
      for (k = i; k > 0 && tmp.priority < dsServers[k - 1].priority; k--)
      {
        dsServers[k] = dsServers[k - 1];
      }
      dsServers[k] = tmp;
    }

    return dsServers;
  }

  /**
   * Returns true if the gHost and gPort are host and port of a global catalog
   * 
   * @param dnsHostAddress
   *          of the DNS server
   * @param domainDNSname
   *          used to form URL
   * @param gHost
   *          is the host to be matched.
   * @param gPort
   *          is the port that is to be matched
   * @return true if gHost and gPort are in the global catalog as identified by the given dnsHostAddress & domainDNSname
   * @throws NamingException
   *           if DNS entry was not found
   */
  public static boolean isGC(String dnsHostAddress, String domainDNSname, String gHost, String gPort) throws NamingException
  {

    Attribute attr = null;
    boolean isForGC = true;
    boolean retryWithoutSite = true;

    attr = getDomainControllerAttribute(dnsHostAddress, isForGC, domainDNSname, null, retryWithoutSite);

    NamingEnumeration values = attr.getAll();
    while (values.hasMore())
    {
      String dc = values.next().toString();
      String[] elements = dc.split("[ \t]");

      String port = elements[2].trim();
      // Only the first label of the target and the port are compared, both ignoring case.
      String host = getHost(elements[3]);

      if (gHost.equalsIgnoreCase(host) && gPort.equalsIgnoreCase(port))
      {
        return true;
      }
    }

    return false;

  }

  /**
   * Get DNS attributes given a the DNS host address and domain name.
   * 
   * @param dnsHostAddress
   *          host address of the DNS server
   * @param isForGC
   *          if true then attributes for the global catalog are returned
   * @param domainDNSname
   *          used to form url
   * @param siteName
   *          if null then will not look for host name of domain controller, which is supposedly closest to this
   * @param retryWithoutSite
   *          if true and if site dependent look-up fails then look again without site.
   * @return attribute if found else null
   * @throws NamingException
   *           if DNS context can not be instantiated.
   */
  static private Attribute getDomainControllerAttribute(String dnsHostAddress, boolean isForGC, String domainDNSname, String siteName, boolean retryWithoutSite)
      throws NamingException

  {
    DirContext dnsCtx = null;
    Attributes attrs = null;

    try
    {
      dnsCtx = getDNScontext(dnsHostAddress);

      String srvType = "SRV";
      StringBuffer nameBuf = null;

      // try site dependent dc/gc else retry with site independent

      // if site dependent look up is requested
      if (siteName != null)
      {
        nameBuf = new StringBuffer();
        nameBuf.append("_ldap._tcp.");
        nameBuf.append(siteName);
        nameBuf.append("._sites.");
        nameBuf.append((isForGC == true) ? "gc" : "dc");
        nameBuf.append("._msdcs.");
        nameBuf.append(domainDNSname);
        try
        {
          // A failed site lookup is swallowed so that the site-less lookup below can still run.
          attrs = dnsCtx.getAttributes(nameBuf.toString(), new String[]
          { srvType });
        }
        catch (NamingException x)
        {
        }
      }

      // if site less look up is not requested then return the result
      if (retryWithoutSite == false)
      {
        // With no site-less retry, a missing result comes back as null rather than an exception.
        if (attrs == null)
        {
          return null;
        }
        return attrs.get(srvType);
      }

      // The site-less lookup runs when siteName is null or the site lookup found nothing.
      // Exceptions from this lookup propagate to the caller.
      if (attrs == null || attrs.size() == 0)
      {
        // try site less
        nameBuf = new StringBuffer();
        nameBuf.append("_ldap._tcp.");
        nameBuf.append((isForGC == true) ? "gc" : "dc");
        nameBuf.append("._msdcs.");
        nameBuf.append(domainDNSname);
        
        attrs = dnsCtx.getAttributes(nameBuf.toString(), new String[]
        { srvType });
      }

      // if we still don't have anything, throw an exception...
      if (attrs == null)
      {
        StringBuffer buf = new StringBuffer();
        buf.append("Domain controller for domain ");
        buf.append(domainDNSname);
        buf.append(" was not found in DNS server ");
        buf.append(dnsHostAddress);
        if (siteName != null)
        {
          buf.append(" under site ");
          buf.append(siteName);
        }
        // Thrown as RuntimeException, not NamingException, so callers catching only
        // NamingException will not see it.
        throw new RuntimeException(buf.toString());
      }

      Attribute attr = attrs.get(srvType);
      return attr;

    }
    finally
    {
      if (dnsCtx != null)
      {
        // Closed on every path, including the early returns and throws above.
        dnsCtx.close();
      }
    }
  }

  /**
   * @param host
   *          address of the DNS server
   * @return the DNS context
   * @throws NamingException
   *           if DNS context can not be instantiated.
   */
  static private DirContext getDNScontext(String host) throws NamingException
  {
    StringBuffer buf = new StringBuffer();
    buf.append("dns://");
    buf.append(host);
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
    env.put(Context.PROVIDER_URL, buf.toString());
    return new InitialDirContext(env);
  }

  /**
   * Get dotted notation domainDNS name and return a host in it.
   * 
   * @param domainDNS
   *          DNS name seperated with ".".
   * @return first in the list.
   */
  static private String getHost(String domainDNS)
  {
    // remove whitespaces from ends
    domainDNS = domainDNS.trim();

    // if there is a "." at the end, then remove it.
    if (domainDNS.endsWith("."))
    {
      // The trailing dot of a fully qualified name is dropped before the first label is taken;
      // e.g. "dc1.corp.example.com." gives "dc1". A name with no dot is returned whole.
      domainDNS = domainDNS.substring(0, domainDNS.length() - 1);
    }
    int pos = domainDNS.indexOf('.');
    if (pos < 0)
    {
      return domainDNS;
    }
    return domainDNS.substring(0, pos);
  }

}
