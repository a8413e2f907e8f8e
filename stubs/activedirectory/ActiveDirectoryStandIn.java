package activedirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for Active Directory, the sign-in service that ADAuthenticator binds to; it is not
 * rebuilt here. An in-memory LDAP server (UnboundID) on loopback holds the domain mndb.test with
 * the users alice and bob (password "secret"), their groups, each user's memberOf and the
 * tokenGroups (binary SIDs) and objectSid values that ADAuthenticator searches for. Users bind
 * as user@domain, as Active Directory allows.
 * <p>Start: {@code ActiveDirectoryStandIn [port]} (default 3890).</p>
 */
public class ActiveDirectoryStandIn {

	public static final String DOMAIN = "mndb.test";

	private static final String BASE = "DC=mndb,DC=test";
	private static final String USERS = "CN=Users," + BASE;

	/** alice: memberOf MnDB Editor and Chemists; Chemists is in MnDB Reader (only in tokenGroups). */
	private static final String LDIF = String.join("\n",
			"dn: " + BASE, "objectClass: domain", "dc: mndb", "",
			"dn: " + USERS, "objectClass: container", "cn: Users", "",
			group("MnDB Reader", 1101), group("MnDB Editor", 1102), group("Chemists", 1103), group("MnDB Administrator", 1104),
			"dn: CN=Alice," + USERS, "objectClass: user", "objectCategory: person", "cn: Alice", "displayName: Alice",
			"sAMAccountName: alice", "userPrincipalName: alice@" + DOMAIN, "distinguishedName: CN=Alice," + USERS,
			"userPassword: secret", "memberOf: CN=MnDB Editor," + USERS, "memberOf: CN=Chemists," + USERS,
			"tokenGroups:: AQUAAAAAAAUVAAAA6AMAANAHAAC4CwAATgQAAA==", "tokenGroups:: AQUAAAAAAAUVAAAA6AMAANAHAAC4CwAATwQAAA==",
			"tokenGroups:: AQUAAAAAAAUVAAAA6AMAANAHAAC4CwAATQQAAA==", "",
			"dn: CN=Bob," + USERS, "objectClass: user", "objectCategory: person", "cn: Bob", "displayName: Bob",
			"sAMAccountName: bob", "userPrincipalName: bob@" + DOMAIN, "distinguishedName: CN=Bob," + USERS,
			"userPassword: secret", "memberOf: CN=MnDB Administrator," + USERS,
			"tokenGroups:: AQUAAAAAAAUVAAAA6AMAANAHAAC4CwAAUAQAAA==", "");

	private static String group(String name, int rid) {
		return String.join("\n", "dn: CN=" + name + "," + USERS, "objectClass: group", "cn: " + name,
				"distinguishedName: CN=" + name + "," + USERS, "objectSid: S-1-5-21-1000-2000-3000-" + rid, "", "");
	}

	/**
	 * Starts the directory on the loopback address.
	 * @param port the port, 0 for a free one
	 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);  // Active Directory attributes, no schema checks
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		Map<String, String> principals = new HashMap<>();
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String dn = principals.get(request.getRequest().getBindDN().toLowerCase());
				if (dn != null) {
					request.setRequest(new SimpleBindRequest(dn, request.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(LDIF.getBytes(StandardCharsets.UTF_8))));
		for (SearchResultEntry user : server.search(BASE, SearchScope.SUB, "(userPrincipalName=*)").getSearchEntries()) {
			principals.put(user.getAttributeValue("userPrincipalName").toLowerCase(), user.getDN());
		}
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3890);
		System.out.println("Active Directory stand-in for " + DOMAIN + " listening on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getListenPort());
	}
}
