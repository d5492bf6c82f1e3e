/*
 * Describes one bean source package: where its source lives (the Type), its location, alias, bean
 * and owner names, version, build time and build outcome. The constructors and the git factory
 * fill the identity fields. Build time and the success flag are set only later, through setters.
 * toString renders the fields as JSON-shaped text.
 */
package com.brivazo.algo.taichi.beans.source.api;

public class PackageInfo {
    public enum Type {

        /**
         * Source is stored in git
         */
        GIT_SOURCE,

        /**
         * Source is stored in shared file system
         */
        LOCAL_SHARE_SOURCE,
        LOCAL_FILE_SOURCE,

        /**
         * Source is stored in content
         */
        CONTENT_SOURCE

    }

    private Type type;
    private String location;
    private String aliasName;
    private String beanName;
    private String owner;
    /**
     * No constructor sets buildTime or buildSuccess, so they stay 0 and false until their setters
     * are called.
     */
    private long buildTime;
    /**
     * Both constructors assign version, so this initializer is always replaced by the argument
     * they receive, which may be null.
     */
    private String version = "";
    private boolean buildSuccess;

    /**
     * Delegates with an empty version, so a package made this way carries "" as its version.
     */
    public PackageInfo(Type type, String location, String aliasName, String beanName, String owner) {
        this(type, location, aliasName, beanName, owner,"");
    }

    public PackageInfo(Type type, String location, String aliasName, String beanName, String owner,String version) {
        this.type = type;
        this.location = location;
        this.aliasName = aliasName;
        this.beanName = beanName;
        this.owner = owner;
        this.version = version;
    }

    /**
     * Git packages get an empty location and owner, and the commit is stored as the version. For
     * example, gitPackageInfo("a", "b", "abc123") yields type GIT_SOURCE with version "abc123".
     */
    public static PackageInfo gitPackageInfo(final String aliasName, final String beanName, final String commit) {
        return new PackageInfo(Type.GIT_SOURCE, "", aliasName, beanName, "", commit);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isBuildSuccess() {
        return buildSuccess;
    }

    public void setBuildSuccess(boolean buildSuccess) {
        this.buildSuccess = buildSuccess;
    }

    @Override
    public String toString() {
        // Each value is wrapped in double quotes, the numeric buildTime included. The output
        // covers every field except buildSuccess.
        return "{\n" +
                "  \"type\":\"" + type + '"' +
                ",\n  \"location\":\"" + location + '"' +
                ",\n  \"aliasName\":\"" + aliasName + '"' +
                ",\n  \"beanName\":\"" + beanName + '"' +
                ",\n  \"owner\":\"" + owner + '"' +
                ",\n  \"buildTime\":\"" + buildTime + '"' +
                ",\n  \"version\":\"" + version + '"' +
                "\n" +
                '}';
    }
}
