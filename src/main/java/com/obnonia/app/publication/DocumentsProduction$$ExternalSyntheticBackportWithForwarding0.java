/*
 * Declares an empty final class with no members or behavior.
 */
package com.obnonia.app.publication;

public final class DocumentsProduction$$ExternalSyntheticBackportWithForwarding0 {}
