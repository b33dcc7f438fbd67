package com.torsazo.wear.location;

/**
 * One subscription to location updates, named by the requesting process (pid) and client id.
 */
public class FusedLocationRequest {
    private String pid;
    private String id;
    private int priority;
    private int interval;

    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
}
