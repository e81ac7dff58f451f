/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package com.pelrofen.salesforcecard;

import androidx.core.content.FileProvider;

public class SalesFileProvider extends FileProvider {
}
