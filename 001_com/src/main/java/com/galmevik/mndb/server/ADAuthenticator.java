/*
 * Authenticates a user against an Active Directory server over LDAP and turns the user's AD groups
 * into application roles. getADMnGroups hashes the credentials into a cache key, returns a cached
 * role map if one exists, and otherwise calls getADGroups. getADGroups binds with the user's own
 * credentials (retrying on non-authentication errors) and collects group CNs from memberOf and
 * from tokenGroups, which are resolved to DNs through getTokenGroups and binarySidToStringSid.
 * When no server is configured, getLdapServer finds one through a DNS SRV lookup. The only shared
 * state is the static role cache, which main bypasses when it lists groups from the command line.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.common.Security;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADAuthenticator {

    private static final Logger LOG = LogManager.getLogger(ADAuthenticator.class.getName());

    /**
     * Maps a Base64 SHA-256 of "username<->password" to the role map computed for it; it is shared
     * by all calls and nothing in this class removes entries.
     */
    private static final Map<String, Map<MnUser.Role,String>> cache = new HashMap<>();

    /**
     * Returns the roles whose configured group string occurs inside any AD group name the user
     * holds; an empty map means no match or a failed login.
     */
    public static Map<MnUser.Role,String> getADMnGroups(final String aUsername, final String aPassword, final MnServerConfig aConfig) {

        Map<MnUser.Role,String> result = new HashMap<>();
        // The key covers the password as well as the name, so a changed password misses the cache
        // and goes back to the directory.
        String text = aUsername + "<->" + aPassword;

        String cacheKey;

        try {
            byte [] textHash = Security.hashSHA256(text);
            cacheKey = Base64.getEncoder().encodeToString(textHash);
        }
        catch (NoSuchAlgorithmException e) {
            LOG.error("Error hashing the password");
            // Without a hash no cache key exists, so no lookup is done and the caller gets an
            // empty map.
            return result;
        }

        if (aConfig.auth_ad_use_cache) {
            if (cache.containsKey(cacheKey)) {
                LOG.info("Found in cache.");
                return cache.get(cacheKey);
            }
            LOG.debug("Cache entry not found.");
        }
        else {
            LOG.trace("Cache is disabled.");
        }

        List<String> adGroups = getADGroups(aUsername, aPassword, aConfig);

        Map<MnUser.Role,String> cfgGroups = aConfig.getADGroups();

        // Matching is by substring: a configured value "Admins" matches AD groups "Admins" and
        // "DomainAdmins" alike; the pseudo-group "MnDB Authenticated" also takes part, so a
        // configured value contained in it matches any successful bind.
        for (String adGroup : adGroups) {
            for (Map.Entry<MnUser.Role,String> cfgGroup : cfgGroups.entrySet()) {
                // An empty configured value would be contained in every group name and grant the
                // role to everyone, so blank role mappings are skipped.
                if (!cfgGroup.getValue().isEmpty()) {
                    if (adGroup.contains(cfgGroup.getValue())) {
                        result.put(cfgGroup.getKey(), cfgGroup.getValue());
                    }
                }
            }
        }

        // Empty results are not cached, so a failed or unmatched login is looked up again on the
        // next call.
        if (aConfig.auth_ad_use_cache && !result.isEmpty()) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Returns "MnDB Authenticated" plus the CNs of direct and token groups after a successful
     * bind, or an empty list if binding never succeeded.
     */
    private static List<String> getADGroups(final String aUsername, final String aPassword, final MnServerConfig aConfig) {

        // Accepts username@domain; otherwise the configured domain is used
        String userName = aUsername;
        String domainName = aConfig.auth_ad_domain;
        String serverName = aConfig.auth_ad_server;
        if (userName.contains("@")) {
            String [] parts = userName.split("@");
            userName = parts[0];
            domainName = parts[1];
        }

        String principalName = userName + "@" + domainName;

        LOG.info("Authenticating " + principalName + " through \"" + serverName + "\".");

        LOG.debug("Context.REFERRAL is '" + aConfig.auth_ad_referral + "'.");

        LOG.trace("Value of property 'networkaddress.cache.ttl': " + System.getProperty("networkaddress.cache.ttl"));
        LOG.trace("Value of property 'networkaddress.cache.negative.ttl': " + System.getProperty("networkaddress.cache.negative.ttl"));

        ArrayList<String> result = new ArrayList<>();

        boolean success = false;

        boolean verbose_logging = aConfig.auth_ad_verbose > 0;
        // Makes up to auth_ad_retries+1 attempts, stopping at the first full success; with retries
        // 2 there are three tries.
        for (int retry = 1; (retry <= aConfig.auth_ad_retries+1) && !success; retry++) {
            try {

                LOG.debug("Try " + retry + " / " + (aConfig.auth_ad_retries+1) + "...");

                // serverName stays set after a successful SRV lookup, so discovery runs only until
                // it first yields a host; an empty result uses up one attempt through continue.
                if (serverName.isEmpty()) {
                    serverName = getLdapServer(domainName);
                    if (serverName.isEmpty()) {
                        LOG.error("Can't obtain the LDAP server for the domain " + domainName);
                        continue;
                    }
                }

                // Print server information, check name resolution
                InetAddress address = InetAddress.getByName(serverName);
                // getByName throws for an unresolvable host, which lands in the generic catch and
                // moves on to the next attempt.
                LOG.info("Using server address "+address.getHostAddress() + ": " + address.getHostName() + " (" + address.getCanonicalHostName() + ")");

                // Prepare provider URL
                String url = aConfig.auth_ad_protocol + "://" + serverName;
                if (!aConfig.auth_ad_port.isEmpty()) {
                    url += ":" + aConfig.auth_ad_port;
                }
                LOG.debug("Using provider URL " + url);

                // Bind to LDAP server
                Hashtable<String, String> ldapEnv = new Hashtable<>();
                ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                ldapEnv.put(Context.PROVIDER_URL, url);
                ldapEnv.put(Context.SECURITY_PRINCIPAL, principalName);
                ldapEnv.put(Context.SECURITY_CREDENTIALS, aPassword);
                // Makes JNDI return tokenGroups values as byte[] instead of strings, which the
                // cast in getTokenGroups relies on.
                ldapEnv.put("java.naming.ldap.attributes.binary", "tokenGroups");
                ldapEnv.put(Context.REFERRAL, aConfig.auth_ad_referral);

                // Constructing the context performs the bind; wrong credentials throw
                // AuthenticationException here.
                DirContext context = new InitialDirContext(ldapEnv);
                LOG.info("Authentication succeeded."); // If we're here then we've authenticated
                result.add("MnDB Authenticated");

                // Now we want to use this connection to get group memberships, if any
                // 1) Get distinguishedName for user
                String[] userSearchReturnAttributes = {"displayName", "distinguishedName", "userPrincipalName", "sAMAccountName", "memberOf"};

                SearchControls userSearchControls = new SearchControls();

                userSearchControls.setReturningAttributes(userSearchReturnAttributes);
                userSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String userSearchBase = toDC(domainName);
                // The user name is escaped so characters such as '*' or ')' cannot change the
                // filter's meaning.
                String userSearchFilter = "(&(objectCategory=person)(objectClass=user)(sAMAccountName=" + escapeLdapFilter(userName) + "))";

                LOG.debug("Searching LDAP: \n   Base = " + userSearchBase + "\n   Filter = " + userSearchFilter);

                NamingEnumeration<SearchResult> userEnum = context.search(userSearchBase, userSearchFilter, userSearchControls);

                if (userEnum.hasMore()) {

                    SearchResult userSearchResult = userEnum.next();

                    // Only the first match is used when several accounts share the sAMAccountName.
                    if (userEnum.hasMoreElements())
                        LOG.warn("User information for '" + userName + "' is not unique.");

                    if (verbose_logging) {
                        logAttributes(userSearchResult);
                    }

                    // Get distinguishedName for each membership
                    // For each distinguishedName, get the CN group attribute value
                    ArrayList<String> groups = new ArrayList<>();
                    Attribute memberOf = userSearchResult.getAttributes().get("memberOf");
                    if (null != memberOf) {
                        LOG.debug(String.format("memberOf Attribute has %d values", memberOf.size()));

                        for (int i = 0 ; i < memberOf.size() ; i++) {
                            LOG.trace(String.format("i=%d", i));
                            LOG.trace("  " + memberOf.get(i).getClass().getName());
                            LOG.debug("  " + memberOf.get(i).toString());

                            // getCN throws InvalidNameException on a malformed DN, which is a
                            // NamingException and so fails this attempt and triggers a retry.
                            String CN = getCN(memberOf.get(i).toString());
                            if (CN.isEmpty()) {
                                LOG.debug("  No CN entry found.");
                                continue;
                            }
                            LOG.debug("  Adding Group: " + CN);
                            groups.add(CN);
                        }
                    }
                    else {
                        LOG.info("memberOf attribute not found - No immediate groups");
                    }

                    LOG.debug("User belongs to " + groups.size() + " immediate groups: " + groups.toString());
                    result.addAll(groups);

                    // Now try the tokenGroups attribute
                    String userDN = "";
                    Attribute distinguishedName = userSearchResult.getAttributes().get("distinguishedName");
                    if (null != distinguishedName && distinguishedName.size() > 0) {
                        userDN = distinguishedName.get(0).toString();
                        LOG.trace("userDN is '" + userDN + "'.");
                    }
                    if (userDN.isEmpty()) {
                        LOG.warn("Could not retrieve distinguishedName attribute.");
                    }
                    else {
                        String groupSearchBase = toDC(domainName);
                        // tokenGroups also includes nested group memberships, so this can add
                        // names beyond the direct memberOf entries.
                        List<String> tokenGroups = getTokenGroups(context, userDN, groupSearchBase, verbose_logging);

                        // Merge Results
                        for (String x : tokenGroups) {
                            // Names already found through memberOf are not added twice.
                            if (!result.contains(x)) {
                                result.add(x);
                            }
                        }
                    }
                }
                else {
                    // A bind that succeeds but finds no user record returns at once with only the
                    // pseudo-group, without retrying.
                    LOG.warn("Cannot locate user information for " + userName);
                    return result;
                }

                context.close();
                success = true;

            } catch (AuthenticationException a) {
                LOG.error("Authentication failed: ", a);
                // Bad credentials are not retried, since further attempts would fail the same way.
                break;
            } catch (NamingException e) {
                // Other directory errors such as connection failures or referrals fall through to
                // the next attempt.
                LOG.error("Failed to bind to LDAP / get account information: ", e);
            } catch (Exception e) {
                LOG.error("General Exception: ", e);
            }
        }

        LOG.debug("User belongs to " + result.size() + " Groups:");
        for (String s : result) {
            LOG.debug("  " + s);
        }
        return result;
    }

    /**
     * Converts a DNS domain to a search base: "corp.example.com" becomes
     * "DC=corp,DC=example,DC=com"; empty labels, for example from a trailing dot, are skipped, and
     * an empty domain gives "".
     */
    private static String toDC(String domainName) {
        StringBuilder buf = new StringBuilder();

        for (String token : domainName.split("\\.")) {
            if (token.length() != 0) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append("DC=").append(token);
            }
        }
        return buf.toString();
    }

    // Escapes characters with special meaning in LDAP search filters
    private static String escapeLdapFilter(String value) {
        // Each special character becomes a backslash and its two-digit hex code, so "a*b" becomes
        // "a\2ab"; all other characters pass through unchanged.
        StringBuilder buf = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': buf.append("\\5c"); break;
                case '*': buf.append("\\2a"); break;
                case '(': buf.append("\\28"); break;
                case ')': buf.append("\\29"); break;
                case '\0': buf.append("\\00"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the value of the leftmost CN in a DN, or "" if there is none.
     */
    private static String getCN(String fullName) throws InvalidNameException {
        LOG.trace("  " + fullName);
        String CN = "";
        LdapName name = new LdapName(fullName);
        // LdapName lists RDNs from right to left, so the last CN seen is the leftmost one:
        // "CN=Admins,OU=Groups,DC=corp" yields "Admins".
        for (Rdn rdn : name.getRdns()) {
            LOG.trace(String.format("   RDN type = %s value = %s", rdn.getType(),  rdn.getValue()));
            if (rdn.getType().equalsIgnoreCase("cn")) {
                CN = rdn.getValue().toString();
            }
        }
        LOG.trace("  CN: " + CN);

        return CN;
    }

    /*
     * Find groups of which the specified user is a member using the tokenGroups attribute.
     * Query again for each tokenGroup's sid, retrieving group's distinguishedName
     */
    private static List<String> getTokenGroups(DirContext context, String userDN, String groupSearchBase, boolean verbose) {

        // Returns the group CNs found from the user's tokenGroups SIDs; any NamingException ends
        // the lookup and whatever was collected so far is returned.
        ArrayList<String> result = new ArrayList<>();

        // Builds an OR filter, for example "(|(objectSid=S-1-5-21-...-513)(objectSid=...))", with
        // one term per SID.
        StringBuilder groupSearchFilter = new StringBuilder("(|");

        String [] userReturnedAttributes = {"tokenGroups"};
        SearchControls userSearchControls = new SearchControls();
        userSearchControls.setReturningAttributes(userReturnedAttributes);
        // tokenGroups is read with a base-object search on the user's own DN.
        userSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

        String userSearchFilter = "(& (objectClass=user))";

        LOG.debug("Searching LDAP: \n   Base = " + userDN + "\n   Filter = " + userSearchFilter);

        try {
            NamingEnumeration<SearchResult> userResult = context.search(userDN, userSearchFilter, userSearchControls);

            if (!userResult.hasMore()) {
                LOG.warn("tokenGroup search returned no results.");
                return result;
            }

            LOG.debug("tokenGroup search - Found user.");

            while (userResult.hasMore()) {
                LOG.debug("Found user result...");

                SearchResult sr = userResult.next();
                logAttributes(sr);

                Attribute tokenGroups = sr.getAttributes().get("tokenGroups");
                if (tokenGroups == null) {
                    LOG.warn("No tokenGroups.");
                }
                else {
                    LOG.debug("Got tokenGroups attribute.");

                    LOG.debug(" " + tokenGroups.size() + " Values.");

                    NamingEnumeration<?> e = tokenGroups.getAll();
                    while (e.hasMore()) {
                        // The value is byte[] only because of the binary-attribute setting in the
                        // bind environment.
                        byte [] sid = (byte[]) e.next();
                        LOG.debug("    value: " + binarySidToStringSid(sid));
                        groupSearchFilter.append("(objectSid=").append(binarySidToStringSid(sid)).append(")");
                    }
                }
                // This closes the OR filter after each user entry's SIDs; the base-object search
                // returns at most the one entry.
                groupSearchFilter.append(")");
            }

            LOG.debug("Group search filter: " + groupSearchFilter);

            String[] groupReturnedAttributes = {"distinguishedName"};

            SearchControls groupSearchControls = new SearchControls();
            groupSearchControls.setReturningAttributes(groupReturnedAttributes);
            groupSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // A single subtree search from the domain root resolves all SIDs at once, instead of
            // one query per group.
            NamingEnumeration<SearchResult> groupsResult = context.search(groupSearchBase, groupSearchFilter.toString(), groupSearchControls);

            while (groupsResult.hasMoreElements()) {
                SearchResult sr = groupsResult.next();
                LOG.debug("Group found");

                if (verbose) {
                    logAttributes(sr);
                }
                try {
                    Attributes attrs = sr.getAttributes();
                    // attrs.get returns null when distinguishedName is missing; the resulting
                    // NullPointerException is caught below so only that group is skipped.
                    String group = (String) attrs.get( "distinguishedName" ).get();
                    LOG.debug("Group: " + group);

                    String groupName = getCN(group);
                    result.add(groupName);
                }
                catch (NullPointerException e) {
                    LOG.error(e);
                }
            }

        } catch (NamingException e) {
            LOG.error(e);
        }

        return result;
    }

    /**
     * Logs every attribute and value of an entry at debug level, together with each value's Java
     * class, which helps tell string values from binary ones.
     */
    private static void logAttributes(SearchResult sr) {
        try {
            NamingEnumeration<?> ae = sr.getAttributes().getAll();
            while (ae.hasMore()) {
                Attribute attr = (Attribute) ae.next();
                LOG.debug("attribute: " + attr.getID());
                NamingEnumeration<?> values = attr.getAll();
                while (values.hasMore()) {
                    Object object = values.next();
                    LOG.debug("    value: " + object + " (" + object.getClass().getName() + ")");
                }
            }
        } catch (NamingException e) {
            LOG.error(e);
        }
    }

    /**
     * Converts a binary SID into its "S-version-authority-subauthorities" text form, as used in
     * objectSid filters.
     */
    public static String binarySidToStringSid(byte [] SID) {

        long version = SID[0];

        long authority = SID[4];
        for (int i=0; i<4; i++) {
            authority <<= 8;
            authority += SID[4+i] & 0xFF;
        }
        long count = SID[2];
        count <<= 8;
        count += SID[1] & 0xFF;

        StringBuilder strSID = new StringBuilder("S-" + version + "-" + authority);

        // Each sub-authority is four bytes from offset 8, read in little-endian order: bytes 01 02
        // 00 00 at offsets 8..11 give 0x0201 = 513.
        for (int j=0; j<count; j++) {
            long rid = (SID[11+(j*4)] & 0xFF);
            for (int k=1; k<4; k++) {
                rid <<= 8;
                rid += SID[11-k+(j*4)] & 0xFF;
            }
            strSID.append("-").append(rid);
        }
        return strSID.toString();
    }


    /**
     * A command-line check that prints raw group names from getADGroups, bypassing both the cache
     * and role mapping; it continues with defaults when the config file fails to load.
     */
    public static void main(String[] args) throws InterruptedException {

        MnServerConfig mn_config = new MnServerConfig();
        if (mn_config.load() != 0) {
            LOG.warn("Could not load config file.");
        }

        if (args.length < 2) {
            System.out.println("Purpose: authenticate user against Active Directory and list group membership.");
            System.out.println("Usage: ADAuthenticator <username> <password> [<iterations> [<delay>]]");
            System.exit(1);
        }

        String username = args[0];
        String password = args[1];

        // Defaults are one iteration and a 60-second pause; non-numeric arguments throw
        // NumberFormatException.
        int iterations = args.length >= 3 ? Integer.parseInt(args[2]) : 1;
        int seconds = args.length >= 4 ? Integer.parseInt(args[3]) : 60;

        for (int i = 0; i < iterations; i++) {

            System.out.println("Iteration " + (i+1) + " of " + iterations);

            List<String> groups = getADGroups(username, password, mn_config);

            System.out.println("User belongs to " + groups.size() + " Groups: ");
            for (String group : groups) {
                System.out.println("    " + group);
            }

            System.out.println("That's all I know.");

            // The pause comes only between iterations, never after the last one.
            if (i < iterations-1) {
                System.out.println("Sleeping for " + seconds + "s...");
                Thread.sleep(1000*seconds);
            }
        }
    }

    /**
     * Finds an LDAP host for a domain from its _ldap._tcp DNS SRV records, returning "" when none
     * is found or on any error.
     */
    private static String getLdapServer(String aDomain) {
        try {
            String address = "";
            LOG.debug("Getting the LDAP server for the domain " + aDomain);
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            DirContext ctx = new InitialDirContext(env);
            String [] attrs = {"SRV"};
            // If the domain has no SRV record, srv is null and the NullPointerException that
            // follows is caught below, giving "".
            Attributes result = ctx.getAttributes("_ldap._tcp."+aDomain, attrs);
            Attribute srv = result.get("SRV");
            NamingEnumeration<?> values = srv.getAll();
            // TreeMap keys are priorities, so firstEntry picks the lowest priority number; records
            // with equal priority overwrite each other, and weight is ignored.
            TreeMap<Integer, InetSocketAddress> addresses = new TreeMap<>();
            while(values.hasMore()) {
                String value = (String) values.next();
                LOG.debug(value);
                String [] parts = value.split("\\s+");
                //0 = priority
                //1 = weight
                //2 = port
                //3 = host
                int prio = Integer.parseInt(parts[0]);
                int port = Integer.parseInt(parts[2]);
                String host = parts[3];
                // SRV targets are absolute names, as in "0 100 389 dc1.corp.example.", so the
                // trailing dot is removed before the host is used.
                if (host.endsWith(".")) {
                    host = host.substring(0, host.length()-1);
                }
                addresses.put(prio, new InetSocketAddress(host, port));
            }
            if (addresses.size() > 0) {
                // Only the host is returned; the SRV port is dropped, and the caller uses
                // auth_ad_port instead.
                address = addresses.firstEntry().getValue().getHostString();
            }
            ctx.close();
            return address;
        }
        catch (Exception e) {
            LOG.error(e);
            return "";
        }
    }
}
