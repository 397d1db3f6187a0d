/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.drarato.mobilesec.packages.tasks;

public class UninstallTask {
}
