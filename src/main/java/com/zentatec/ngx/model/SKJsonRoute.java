package com.zentatec.ngx.model;

/**
 * The SKRoute representation as JSON string
 *
 */
public class SKJsonRoute {

    /**
     * The JSON text is held as given and is not parsed or checked here.
     */
    private String routeAsJson;
    private int uniqueId;

    /**
     * The route constructor
     *
     * @param routeAsJson the route as string
     * @param uniqueId is the route unique identifier
     *
     **/
    public SKJsonRoute(String routeAsJson, int uniqueId) {
        this.routeAsJson = routeAsJson;
        this.uniqueId = uniqueId;
    }

    /**
     * Gets the route as a json string
     * @return the route as a json string
     */
    public String getRouteAsJson() {
        return routeAsJson;
    }

    /**
     * Gets the route unique identifier
     * @return the unique id
     */
    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Sets the route as Json string
     * @param routeAsJson json string value to set
     */
    public void setRouteAsJson(String routeAsJson) {
        this.routeAsJson = routeAsJson;
    }

    /**
     * Sets the unique identifier for route
     * @param uniqueId value to set
     */
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        // A null JSON string prints as "null" after the id, for example "7 - null".
        return uniqueId + " - " + routeAsJson;
    }
}
