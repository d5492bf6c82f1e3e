/*
 * Describes one package on disk: its alias, fully qualified main class, root path and a
 * skip-compile flag. It derives from the root path the folders and marker files of the layout
 * below. All path helpers join the root with File.separator and read path at call time, so they
 * reflect any later setPath.
 */
package com.brivazo.algo.taichi.beans.source.api;

import java.io.File;

/**
 * 目录结构
 * {path}
 * -- COMPILE_SUCCESS
 * -- SOURCE_INFO
 * -- src
 * -- dep
 * -- classes
 */
public class SourcePackage {

    private String aliasName;

    private String mainClassName;

    private String path;

    private String version;

    /**
     * Starts false, so a package is compiled unless a caller sets this flag.
     */
    private boolean skipCompile;

    public SourcePackage() {
    }


    public SourcePackage(String aliasName, String mainClassName, String path) {
        this.aliasName = aliasName;
        this.mainClassName = mainClassName;
        this.path = path;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getMainClassName() {
        return mainClassName;
    }

    public void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Keeps the text after the last dot, so "a.b.Main" gives "Main.java". A name without a dot is
     * used whole, because lastIndexOf returns -1 and substring starts at 0.
     */
    public String getMainSourceFileName() {
        return mainClassName.substring(mainClassName.lastIndexOf('.') + 1) + ".java";
    }

    /**
     * Uses the same rule as the source file name, so "a.b.Main" gives "Main.class".
     */
    public String getMainClassFileName() {
        return mainClassName.substring(mainClassName.lastIndexOf('.') + 1) + ".class";
    }

    /**
     * For example, path "/tmp/p" on a Unix system gives "/tmp/p/classes".
     */
    public String getClassesPath() {
        return path + File.separator + "classes";
    }

    public String getSourcePath() {
        return path + File.separator + "src";
    }

    public String getDependencePath() {
        return path + File.separator + "dep";
    }

    public String getCompileFlagFile() {
        return path + File.separator + "COMPILE_SUCCESS";
    }

    public String getSourceInfoFile() {
        return path + File.separator + "SOURCE_INFO";
    }

    public boolean isSkipCompile() {
        return skipCompile;
    }

    public void setSkipCompile(boolean skipCompile) {
        this.skipCompile = skipCompile;
    }

    @Override
    public String toString() {
        // Prints only the alias, main class and path; version and skipCompile are left out.
        return "SourcePackage{" +
                "aliasName='" + aliasName + '\'' +
                ", mainClassName='" + mainClassName + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
