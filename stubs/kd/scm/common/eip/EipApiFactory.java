/*
 * Replacement for the maker's integration platform (EIP) client. The platform is a server that can't
 * be had; its clients are the store's "eip_client" records (client_id, client_secret). "login" needs
 * the configuration's ip and a registered client, and gives a new token.
 */
package kd.scm.common.eip;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EipApiFactory {

    public static IEipApiService create(EipApiContext context) {
        return new IEipApiService() {
            @SuppressWarnings("unchecked")
            public <T> T process(Object params) {
                if (!"login".equals(context.getApiName())) {
                    throw new KDBizException("no API " + context.getApiName());
                }
                DynamicObject config = context.getApiConfig();
                if (config.getString("ip") == null || config.getString("ip").isEmpty()) {
                    throw new KDBizException("no ip");
                }
                boolean known = !Store.query("eip_client", new QFilter("client_id", "=", config.getString("client_id")),
                        new QFilter("client_secret", "=", config.getString("client_secret"))).isEmpty();
                if (!known) {
                    throw new KDBizException("client_id or client_secret is wrong");
                }
                return (T) UUID.randomUUID().toString();
            }
        };
    }
}
