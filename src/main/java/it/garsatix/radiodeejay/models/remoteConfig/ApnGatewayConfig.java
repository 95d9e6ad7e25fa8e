package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

/**
 * Push gateway settings from remote config (key "ApnGatewayConfig"); RemoteConfigItem gives an
 * empty one when the config has none.
 */
public class ApnGatewayConfig implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible changes.
     */
    private static final long serialVersionUID = 1L;
}
