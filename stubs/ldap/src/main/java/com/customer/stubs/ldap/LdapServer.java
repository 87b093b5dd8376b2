package com.customer.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

/**
 * Stands in for the customer's LDAP directory that the design program reads users and groups from
 * and binds users against (flowable.design.idm.service-type=ldap). An UnboundID in-memory directory
 * under dc=customer,dc=example, filled from directory.ldif; the program searches as
 * cn=admin / secret. Port: -Dldap.port (default 33389; 0 picks a free one).
 */
public class LdapServer {

    public static final String BASE_DN = "dc=customer,dc=example";

    public static InMemoryDirectoryServer start(int port) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new LDIFReader(LdapServer.class.getResourceAsStream("/directory.ldif")));
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws LDAPException {
        InMemoryDirectoryServer server = start(Integer.getInteger("ldap.port", 33389));
        System.out.println("LDAP directory " + BASE_DN + " on ldap://localhost:" + server.getListenPort());
    }
}
