/*
 * A server entry with a display name, API host, frontend host and active flag. Each new instance
 * gets a random UUID, which EndpointStorage.update matches to find the entry to replace. The two
 * factories build preset prod and dev entries, with only prod marked active.
 */
package com.evsatro.evsatro.work.a;

import java.util.UUID;

public class Endpoint {

    private String uuid;

    private String name;

    private String apiHost;

    private String frontendHost;

    /**
     * Read by EndpointStorage.activateSelected, which writes each active entry's hosts into its
     * preferences.
     */
    private boolean active;

    public Endpoint() {
        super();
        // A fresh UUID on every construction, so two endpoints with equal hosts still count as
        // different entries.
        uuid = UUID.randomUUID().toString(); // generate unique id
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getFrontendHost() {
        return frontendHost;
    }

    public void setFrontendHost(String frontendHost) {
        this.frontendHost = frontendHost;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // default saas-prod server
    static Endpoint createProd() {
        Endpoint endpoint = new Endpoint();
        endpoint.name = "saas-prod";
        endpoint.apiHost = "api.prod-storage.example";
        endpoint.frontendHost = "prod-storage.example";
        endpoint.active = true;
        return endpoint;
    }

    // base sample with custom server
    static Endpoint createDev() {
        Endpoint endpoint = new Endpoint();
        endpoint.name = "saas-dev";
        endpoint.apiHost = "api.qa-storage.example";
        // The dev frontend host carries an explicit port, while the prod one has none.
        endpoint.frontendHost = "qa-storage.example:444";
        endpoint.active = false;
        return endpoint;
    }

}
