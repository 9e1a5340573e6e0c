/*
 * A plain value holder for one server as the app shows and chooses it, with bean getters and
 * setters and two comparisons. isSameNode matches nodes by kind, country and area, and compareTo
 * sorts the highest priority first, then the highest score.
 */
package co.mellevel.lib;

import java.io.Serializable;

/**
 * A server as the app shows and chooses it. Nodes order by priority, then score, highest first.
 */
public class VpnNode implements Comparable<VpnNode>, Serializable {

    private String name;
    private String host;
    private String country;
    private String area;
    private boolean vip;
    private int score;
    private int priority;
    private int delay;
    private int signalLevel; // 0..4

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    /** Same kind, country and area. */
    public boolean isSameNode(VpnNode other) {
        // A null country or area never matches, even against another null, and the text comparison
        // ignores case, so "US" matches "us".
        return other != null && vip == other.vip
                && country != null && country.equalsIgnoreCase(other.country)
                && area != null && area.equalsIgnoreCase(other.area);
    }

    @Override
    public int compareTo(VpnNode other) {
        if (priority != other.priority) {
            // Descending order: priority 5 against 3 gives 3 - 5 = -2, so the priority 5 node
            // sorts first; equal priorities fall through to the same rule on score.
            return other.priority - priority;
        }
        return other.score - score;
    }
}
