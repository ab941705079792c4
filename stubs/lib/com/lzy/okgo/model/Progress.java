// Stand-in for OkGo's Progress: handed to the download listeners, which read nothing from it.
package com.lzy.okgo.model;

/**
 * Carries no fields, unlike OkGo's Progress, which has sizes and status.
 */
public class Progress {
}
