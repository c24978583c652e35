/*
 * Outcomes that PermissionCallback.dispatchResult maps to its granted or denied callbacks.
 */
package com.app.permission;

enum PermissionResult {

    GRANTED, DENIED, NOT_FOUND
}
