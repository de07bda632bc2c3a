/*
 * Declares a class with no fields or methods.
 */
package com.fenvalix.ddc.admin;

public class DeviceAdmin {
}
