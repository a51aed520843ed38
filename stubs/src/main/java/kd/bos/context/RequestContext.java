/* Stand-in for the host platform's request context: tenant, account, user and language of the current thread. */
package kd.bos.context;

import java.util.Locale;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private String tenantId = System.getProperty("hric.tenant", "tenant");
    private String accountId = System.getProperty("hric.account", "account");
    private long currUserId = Long.getLong("hric.user", 1L);
    private Locale lang = Locale.SIMPLIFIED_CHINESE;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public Locale getLang() {
        return lang;
    }
}
