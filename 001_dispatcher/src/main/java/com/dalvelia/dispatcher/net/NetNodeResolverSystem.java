package com.dalvelia.dispatcher.net;

import com.dalvelia.dispatcher.internal.HostNameUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NetNodeResolverSystem resolves a host under the namespace
 * of the operating system.
 *
 * <pre>
 *     - If the given host is an IP, the hostname and FQDN are obtained by resolving through the OS.
 *     - If the given host is an hostname, the IP and FQDN are obtained by resolving through the OS.
 *     - If the given host is an FQDN, the hostname is its first label and the IP is obtained by resolving through the OS.
 *     - If a host cannot be resolved through the OS, only the values derivable from the given host are set.
 * </pre>
 */
public class NetNodeResolverSystem implements INetNodeResolver {

    private final static Logger Log = LoggerFactory.getLogger(NetNodeResolverSystem.class);

    @Override
    public NetNode resolve(String host) {
        HostNameUtils.Type t = HostNameUtils.check(host);
        String ip = null;
        String hn = null;
        String fqn = null;
        if ( t == HostNameUtils.Type.FQDN ) {
            // The hostname is the text before the first dot, so "a.b.c" gives "a". The host must
            // contain a dot here.
            hn = host.substring(0, host.indexOf('.'));
            fqn = host;
        }
        else if ( t == HostNameUtils.Type.Hostname ) {
            hn = host;
        }
        try {
            InetAddress inet = InetAddress.getByName(host);
            // The lookup fills only fields not already taken from the input, so a given hostname
            // or FQDN wins over the names the OS reports.
            if ( ip == null ) ip = inet.getHostAddress();
            if ( hn == null ) hn = inet.getHostName();
            if ( fqn == null ) fqn = inet.getCanonicalHostName();
        } catch (UnknownHostException e) {
            Log.warn("Unable to resolve host: " + host, e);
            // On failure, fields that cannot be derived from the input stay null.
            if ( HostNameUtils.isIP(t) )
                ip = host;
            else if ( t == HostNameUtils.Type.FQDN ) {
                fqn = host;
                hn = host.substring(0, host.indexOf('.'));
            } else
                hn = host;
        }
        // The type reflects the form of the input, not the lookup result.
        return new NetNode(t, ip, hn, fqn);
    }
}
