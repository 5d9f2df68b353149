package it.mediaset.lab.sdk;

import java.util.List;

/**
 * Write side of RTILabContext. Each handler setter accepts one call and throws on a second.
 */
public interface RTILabContextUpdater {
    /**
     * Notifies the sdk of a user event, updating signature and profile
     *
     * @param event to notify to the sdk
     */
    void dispatchUserEvent(final UserEvent event);

    void setDmpCampaignIds(final List<String> dmpCampaignIds);

    void setUserAuthHandler(final UserAuthHandler handler);

    void setOVPAuthHandler(final OVPAuthHandler handler);

    UserAuthHandler getUserAuthHandler();

    OVPAuthHandler getOVPAuthHandler();
}
