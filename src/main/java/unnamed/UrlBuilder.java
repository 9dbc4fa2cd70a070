/*
 * Assembles connection strings from the host, port, path and query fields. The plain methods
 * always use host and port, while the override methods substitute hostOverride when it is non-null
 * and portOverride when it is zero or more. The defaults are port 80 and path "/", with no
 * override set.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class UrlBuilder
{
    public String host;
    public int port;
    public String path;
    public String query;
    public String hostOverride;
    public int portOverride;
    
    public UrlBuilder(final MIDlet midlet) {
        this.host = "";
        this.port = 80;
        this.path = "/";
        this.query = "";
        this.hostOverride = null;
        this.portOverride = -1;
    }
    
    public final String getHostPort() {
        final StringBuffer sb = new StringBuffer(this.host);
        sb.append(':');
        sb.append(this.port);
        return sb.toString();
    }
    
    public final String getOverrideHostPort() {
        final StringBuffer sb = new StringBuffer((this.hostOverride != null) ? this.hostOverride : this.host);
        sb.append(':');
        sb.append((this.portOverride >= 0) ? this.portOverride : this.port);
        return sb.toString();
    }
    
    public final String buildOverrideUrl(final String s) {
        final StringBuffer sb = new StringBuffer(s);
        sb.append("://");
        sb.append((this.hostOverride != null) ? this.hostOverride : this.host);
        sb.append(':');
        sb.append((this.portOverride >= 0) ? this.portOverride : this.port);
        sb.append(this.path);
        // query follows path with no separator added, so any leading '?' must be part of query
        // itself.
        sb.append(this.query);
        return sb.toString();
    }
    
    public final String buildUrl(final String s) {
        final StringBuffer sb = new StringBuffer(s);
        sb.append("://");
        sb.append(this.host);
        sb.append(':');
        sb.append(this.port);
        sb.append(this.path);
        sb.append(this.query);
        return sb.toString();
    }
}
