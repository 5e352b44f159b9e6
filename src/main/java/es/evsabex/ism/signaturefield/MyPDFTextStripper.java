package es.evsabex.ism.signaturefield;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * Text stripper that tells, for each character of the page content stream,
 * where its string is among the tokens of that stream (as
 * {@link org.apache.pdfbox.pdfparser.PDFStreamParser#getTokens()} lists them):
 * the index of the string (or of the TJ array) and, inside a TJ array, the
 * index of the string. Text of nested streams (forms, Type 3 glyphs) is not
 * reported.
 */
public class MyPDFTextStripper extends PDFTextStripper {

    /** Index of the next token of the stream being processed */
    private int tokenIndex;

    /** Depth of nested streams: 1 is the page content stream */
    private int depth;

    /** Index of the string operand of the text operator being processed */
    private int position;

    /** The TJ array being processed, or null */
    private COSArray textArray;

    /** Index inside textArray of the string being processed */
    private int subposition;

    /** The bytes of the string being processed */
    private byte[] currentString;

    public MyPDFTextStripper() throws IOException {
        super();
    }

    @Override
    public void processSubStream(PDPage aPage, PDResources resources, COSStream cosStream)
            throws IOException {
        int savedIndex = tokenIndex;
        COSArray savedArray = textArray;
        tokenIndex = 0;
        depth++;
        try {
            super.processSubStream(aPage, resources, cosStream);
        } finally {
            depth--;
            tokenIndex = savedIndex;
            textArray = savedArray;
        }
    }

    @Override
    protected void processOperator(PDFOperator operator, List<COSBase> arguments)
            throws IOException {
        // The operands come before the operator, and the string (or array)
        // is the last operand of Tj, TJ, ' and "
        tokenIndex += arguments.size();
        int thisPosition = tokenIndex - 1;
        tokenIndex++;
        COSArray savedArray = textArray;
        int savedPosition = position;
        position = thisPosition;
        textArray = null;
        subposition = 0;
        if (operator.getOperation().equals("TJ") && !arguments.isEmpty()
                && arguments.get(arguments.size() - 1) instanceof COSArray) {
            textArray = (COSArray) arguments.get(arguments.size() - 1);
            subposition = -1;
        }
        int savedIndex = tokenIndex;
        try {
            super.processOperator(operator, arguments);
        } finally {
            tokenIndex = savedIndex;
            textArray = savedArray;
            position = savedPosition;
        }
    }

    @Override
    public void processEncodedText(byte[] string) throws IOException {
        if (textArray != null) {
            // Next string of the TJ array
            do {
                subposition++;
            } while (subposition < textArray.size()
                    && !(textArray.get(subposition) instanceof COSString));
        }
        currentString = string;
        super.processEncodedText(string);
    }

    @Override
    protected void processTextPosition(TextPosition text) {
        if (depth == 1)
            processTextPosition(text, position, subposition, currentString);
    }

    /**
     * Called for each character of the page content stream.
     * 
     * @param text
     *            the character and its place on the page
     * @param position
     *            index of its string, or TJ array, among the stream tokens
     * @param subposition
     *            index of its string inside the TJ array (0 otherwise)
     * @param originalString
     *            the bytes of its string
     */
    protected void processTextPosition(TextPosition text, int position, int subposition,
            byte[] originalString) {
    }
}
