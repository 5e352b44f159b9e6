package es.evsabex.ism.signaturefield;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.util.TextPosition;

/**
 * Finds {ismsig:...} and {CS:...} marks in a PDF document, blanks them out and
 * places signature fields at their positions.
 * 
 */
public class SignatureFieldParser extends MyPDFTextStripper {

    private ArrayList<TextPosition> relevantCharacters;

    private ArrayList<Position> relevantPositions;

    private ArrayList<ArrayList<TextPosition>> relevantWords;

    private ArrayList<ArrayList<Position>> relevantWordPositions;

    private boolean foundToken; // Used while parsing of the document

    private Float defaultHeight = null;

    private Float defaultWidth = null;

    /**
     * Constructor.
     * 
     * @throws IOException
     *             If there is an error reading the properties.
     */
    public SignatureFieldParser(Float defaultWidth, Float defaultHeight) throws IOException {
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;

    }

    private void init() {
        // TODO: Do we need to reset initialized fields?
        relevantWords = new ArrayList<ArrayList<TextPosition>>();
        relevantWordPositions = new ArrayList<ArrayList<Position>>();
        foundToken = false;
    }

    public boolean hasFields(byte[] inputBytes) throws IOException {
        init();
        ArrayList<PageWords> allPageWords = search(inputBytes);
        for (PageWords p : allPageWords) {
            if (!p.getWords().isEmpty())
                return true;
        }
        return false;
    }

    public boolean hasFields(InputStream input) throws IOException {
        return hasFields(IOUtils.toByteArray(input));
    }

    public void parseAndOutput(InputStream input, OutputStream output) throws IOException {
        init();

        // Read byte stream to be possibly read twice
        byte[] inputBytes = IOUtils.toByteArray(input);
        try {
            ArrayList<PageWords> allPageWords = search(inputBytes);
            File tempFile = File.createTempFile("tempsubst", ".pdf");
            tempFile.deleteOnExit();
            try {
                removeMarks(allPageWords, inputBytes, tempFile);
                InputStream tempInput = new FileInputStream(tempFile);
                try {
                    addSignatureFields(tempInput, output, allPageWords);
                } finally {
                    tempInput.close();
                }
            } finally {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Problems were detected on input file format", e);
        }
    }

    /**
     * Class used for storing the words contained on each page and the media box
     * that contains the page (used for positioning of Signature Fields, see
     * {@link org.apache.pdfbox.pdmodel.PDPage#getMediaBox()})
     * 
     */
    public class PageWords {
        private ArrayList<ArrayList<TextPosition>> words;

        private ArrayList<ArrayList<Position>> wordPositions;

        private int pageNumber;

        private PDRectangle mediaBox;

        public PDRectangle getMediaBox() {
            return mediaBox;
        }

        public ArrayList<ArrayList<TextPosition>> getWords() {
            return words;
        }

        public ArrayList<ArrayList<Position>> getWordPositions() {
            return wordPositions;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public PageWords(ArrayList<ArrayList<TextPosition>> words,
                ArrayList<ArrayList<Position>> wordPositions, int pageNumber, PDRectangle mediaBox) {
            super();
            this.words = words;
            this.pageNumber = pageNumber;
            this.mediaBox = mediaBox;
            this.wordPositions = wordPositions;
        }
    }

    /**
     * Class used internally for storing the position of each letter involved in
     * a signature field.
     * 
     */
    class Position {
        private int outerPosition;

        private int innerPosition;

        public int getOuterPosition() {
            return outerPosition;
        }

        public void setOuterPosition(int outerPosition) {
            this.outerPosition = outerPosition;
        }

        public int getInnerPosition() {
            return innerPosition;
        }

        public void setInnerPosition(int innerPosition) {
            this.innerPosition = innerPosition;
        }

        public Position(int outerPosition, int innerPosition) {
            this.outerPosition = outerPosition;
            this.innerPosition = innerPosition;
        }
    }

    public static String obtainTextFromWord(ArrayList<TextPosition> word) {
        StringBuffer sb = new StringBuffer(word.size() - 2);
        for (int i = 1; i < word.size() - 1; i++) {
            TextPosition tp = word.get(i);
            sb.append(tp.getCharacter());
        }
        return sb.toString();
    }

    @Override
    protected void processTextPosition(TextPosition text, int position, int subposition,
            byte[] originalString) {
        if (text.getCharacter().equals("{")) {
            relevantCharacters = new ArrayList<TextPosition>();
            relevantPositions = new ArrayList<Position>();
            relevantCharacters.add(text);
            relevantPositions.add(new Position(position, subposition));
            foundToken = true;
        } else if (foundToken) {
            relevantCharacters.add(text);
            relevantPositions.add(new Position(position, subposition));
            if (text.getCharacter().equals("}")) {
                foundToken = false;
                String metaContent = SignatureFieldParser.obtainTextFromWord(relevantCharacters);
                String[] metaParts = metaContent.split(":");
                if (metaParts[0].equals("ismsig") || metaParts[0].equals("CS")) { // TODO case sensitive?
                    relevantWords.add(relevantCharacters);
                    relevantWordPositions.add(relevantPositions);
                }
            }
        }

    }

    // Returns an array of Page: Word: TextPosition
    private ArrayList<PageWords> search(byte[] input) throws IOException {

        // Load the document
        PDDocument thisDocument = null;
        // Initializes an array of words
        ArrayList<PageWords> totalWords = new ArrayList<PageWords>();

        try {
            thisDocument = PDDocument.load(new ByteArrayInputStream(input));
            List<PDPage> allPages = thisDocument.getDocumentCatalog()
                    .getAllPages();

            for (int i = 0; i < allPages.size(); i++) {
                PDPage page = allPages.get(i);
                PDStream contents = page.getContents();
                if (contents != null) {

                    processStream(page, page.findResources(), page
                            .getContents().getStream());
                    totalWords.add(new PageWords(relevantWords,
                            relevantWordPositions, i, page.getMediaBox()));

                    // TODO: Check if it is necessary to reset relevantWords and
                    // relevantWordPositions after pushing the values to
                    // totalWords
                    // This is done this way so this objects can be used in
                    // processTextPosition without changing code
                    relevantWords = new ArrayList<ArrayList<TextPosition>>();
                    relevantWordPositions = new ArrayList<ArrayList<Position>>();
                }
            }

            return totalWords;
        } finally {
            if (thisDocument != null) {
                thisDocument.close();
            }
        }
    }

    /**
     * 
     * @param input
     *            input document
     * @param output
     *            output document
     * @param allPageWords
     *            ArrayList of words
     * @throws IOException
     * @throws DocumentException
     * @throws FileNotFoundException
     */
    private void addSignatureFields(InputStream input, OutputStream output,
            ArrayList<PageWords> allPageWords) throws IOException,
            DocumentException, FileNotFoundException {

        PdfReader pdf = new PdfReader(input);

        PdfStamper stp;
        stp = new PdfStamper(pdf, output);
        int sequencer = 0;

        for (PageWords words : allPageWords) {
            for (ArrayList<TextPosition> word : words.getWords()) {
                // Make the format to be {ismsig:name:width:height}
                // Only field name is mandatory, other values will be replaced
                // with defaults if not present
                // pre-word is { and of-word } are ignored
                TextPosition firstLetter = word.get(0);
                TextPosition lastLetter = word.get(word.size() - 1);

                String metaText = SignatureFieldParser.obtainTextFromWord(word);
                String[] metaParts = metaText.split(":");
                String identifier;
                if (metaParts.length >= 2) {
                    identifier = metaParts[1];
                } else {
                    // This is not likely to clash, as all generated fields are
                    // "Signature", added to a number
                    identifier = "Signature" + (sequencer++);
                }

                float width;
                if (metaParts.length >= 3) {
                    width = Float.parseFloat(metaParts[2]);
                } else {
                    if (defaultWidth == null) {
                        width = lastLetter.getXDirAdj() + lastLetter.getWidth()
                                - firstLetter.getXDirAdj();
                    } else {
                        width = defaultWidth;
                    }
                }
                float height;
                if (metaParts.length >= 4) {
                    height = Float.parseFloat(metaParts[3]);
                } else {
                    if (defaultHeight == null) {
                        height = 50; // TODO: should allow customization of all defaults
                    } else {
                        height = defaultHeight;
                    }
                }
                float xpos1 = firstLetter.getXDirAdj();
                float ypos1 = (words.getMediaBox().getHeight() - firstLetter.getYDirAdj()) + firstLetter.getHeight() - height;;
                float ypos2 = ypos1 + height;
                float xpos2 = xpos1 + width;

                PdfFormField sig = PdfFormField.createSignature(stp.getWriter());
                // The widget type is just a listing of the created signature
                // field coordinates on the document, it's not a real widget
                // See PdfFormField
                sig.setWidget(new Rectangle(xpos1, ypos1, xpos2, ypos2), null);

                // Field is printable
                sig.setFlags(PdfAnnotation.FLAGS_PRINT);
                sig.put(PdfName.DA,
                        new PdfString("/Helv 0 Tf 0 g"));
                sig.setFieldName(identifier);
                sig.setPage(words.getPageNumber() + 1);
                stp.addAnnotation(sig, words.getPageNumber() + 1);
            }
        }
        stp.close();
    }

    /*
     * This loads the pdf file, blanks out every character of each mark and
     * saves the result to the output file
     */
    private void removeMarks(ArrayList<PageWords> allPageWords, byte[] inputBytes, File outputFile)
            throws IOException, COSVisitorException {
        // Load the document
        PDDocument thisDocument = null;

        try {
            thisDocument = PDDocument.load(new ByteArrayInputStream(inputBytes));

            List allPages = thisDocument.getDocumentCatalog().getAllPages();
            for (int i = 0; i < allPages.size(); i++) {
                PDPage page = (PDPage) allPages.get(i);
                // Pages without a content stream hold no marks
                if (page.getContents() == null) {
                    continue;
                }
                PDFStreamParser parser = new PDFStreamParser(page.getContents());
                parser.parse();
                List tokens = parser.getTokens();

                // Blank out every character of each relevant word
                // TODO: This is going to be a problem
                // Possibly a mix between a readjustment in PDF field position and instead of replacing { and } on the word
                for (PageWords pageWords : allPageWords) {
                    if (i == (pageWords.getPageNumber())) {
                        ArrayList<ArrayList<Position>> listPositions = pageWords.getWordPositions();
                        for (ArrayList<Position> positions : listPositions) {
                            for (Position p : positions) {
                                Object obj = tokens.get(p.getOuterPosition());
                                if (obj instanceof COSArray) {
                                    COSArray o = ((COSArray) tokens.get(p
                                            .getOuterPosition()));
                                    o.set(p.innerPosition, new COSString(""));
                                } else if (obj instanceof COSString) {
                                    tokens.set(p.getOuterPosition(), new COSString(""));
                                }
                            }
                        }
                    }
                }
                PDStream newContents = new PDStream(thisDocument);
                ContentStreamWriter writer = new ContentStreamWriter(
                        newContents.createOutputStream());
                writer.writeTokens(tokens);
                newContents.addCompression();
                page.setContents(newContents);
            }
            thisDocument.save(outputFile.getAbsolutePath());
        } finally {
            if (thisDocument != null) {
                thisDocument.close();
            }
        }
    }
}
