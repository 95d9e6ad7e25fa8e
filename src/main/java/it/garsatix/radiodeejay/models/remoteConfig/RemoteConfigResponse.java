/*
 * The top-level wrapper, whose only field, config, holds the RemoteConfigItem.
 */
package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

public class RemoteConfigResponse implements Serializable {

    public RemoteConfigItem config;

    private static final long serialVersionUID = 1L;

}
