package com.github.barteksc.pdfviewer.util;

/**
 * Stand-in for the PDF viewer's page fit policy (AndroidPdfViewer; no registry serves it): WIDTH
 * fits each page to the view's width.
 */
public enum FitPolicy {
    /**
     * AndroidPdfViewer's enum also has HEIGHT and BOTH; only WIDTH exists in this stub.
     */
    WIDTH
}
