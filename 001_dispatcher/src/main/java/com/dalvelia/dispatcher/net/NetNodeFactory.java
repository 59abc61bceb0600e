package com.dalvelia.dispatcher.net;

public class NetNodeFactory {

    /**
     * This shared default resolves through the OS. overrideResolver replaces it for every later
     * resolveNode call.
     */
    protected static INetNodeResolver resolver = new NetNodeResolverSystem();

    /**
     * This method can be used to change the main resolver
     * used by this factory.
     *
     * @param res A concrete implementation of a {@link INetNodeResolver}.
     */
    public static void overrideResolver(INetNodeResolver res) {
        resolver = res;
    }

    /**
     * Resolves the given host with the current resolver.
     *
     * @param host IP, hostname or FQDN of the desired node
     * @return A {@link NetNode} instance
     */
    public static NetNode resolveNode(String host) {
        return resolver.resolve(host);
    }
}
