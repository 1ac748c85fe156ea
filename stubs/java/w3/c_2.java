package w3;

/**
 * Stand-in for the PDF viewer's page fit policy (AndroidPdfViewer; no registry serves it), under
 * the name its caller uses: WIDTH fits each page to the view's width.
 */
public enum c_2 {
    WIDTH
}
