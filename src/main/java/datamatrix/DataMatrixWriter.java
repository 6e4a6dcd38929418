/*
 * Turns a string into a Data Matrix bit grid. encode checks its arguments, reads optional shape
 * and size hints, and runs the text through HighLevelEncoder, SymbolInfo, ContentEncoder and
 * DataPlacement. placeModules then copies the placed modules into a ByteMatrix, inserting edge
 * rows and columns at intervals of symbolInfo.e and symbolInfo.d. renderMatrix scales that grid by
 * a whole-number factor and centres it. Nothing is shared between calls.
 */
package datamatrix;

import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import common.BitMatrix;

import java.util.Map;

import encoder.ContentEncoder;
import encoder.DataPlacement;
import encoder.HighLevelEncoder;
import encoder.SymbolInfo;
import encoder.SymbolShapeHint;
import matrix.ByteMatrix;

/**
 * This object renders a Data Matrix code as a BitMatrix 2D array.
 */
public final class DataMatrixWriter implements Writer {

  /**
   * For a 12x12 grid and a 100x50 request: scale = min(100/12, 50/12) = min(8, 4) = 4, left
   * padding (100 - 48) / 2 = 26, top padding (50 - 48) / 2 = 1, and the output is 100x50.
   */
  private static BitMatrix renderMatrix(ByteMatrix matrix, int width, int height) {
    int matrixWidth = matrix.e();
    int matrixHeight = matrix.d();
    // Raising each target to at least the grid size keeps both quotients at 1 or more, so scale
    // never becomes 0.
    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
    int leftPadding = (outputWidth - (matrixWidth * scale)) / 2;
    int topPadding = (outputHeight - (matrixHeight * scale)) / 2;

    BitMatrix output;

    // remove padding if requested width and height are too small
    if (height < matrixHeight || width < matrixWidth) {
      leftPadding = 0;
      topPadding = 0;
      // On this branch scale is always 1, because the undersized dimension's quotient is exactly
      // 1, so the grid is copied one to one; a width or height of 0 lands here.
      output = new BitMatrix(matrixWidth, matrixHeight);
    } else {
      output = new BitMatrix(width, height);
    }

    output.b();
    // outputX and outputY step by scale per module, so in the example above module (2, 3) starts
    // at (26 + 8, 1 + 12) = (34, 13).
    for (int matrixY = 0, outputY = topPadding; matrixY < matrixHeight; matrixY++, outputY += scale) {
      for (int matrixX = 0, outputX = leftPadding; matrixX < matrixWidth; matrixX++, outputX += scale) {
        if (matrix.b(matrixX, matrixY) == 1) {
          output.k(outputX, outputY, scale, scale);
        }
      }
    }

    return output;
  }
  
  @Override
  public BitMatrix encode(String contents, 
                                   com.google.zxing.BarcodeFormat format,
                                   int width, 
                                   int height,
                                   Map<EncodeHintType,?> hints) {
    // Null contents fail here with a NullPointerException from isEmpty, before any other check
    // runs.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != com.google.zxing.BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }
    
    // Zero is accepted; renderMatrix then falls back to the grid's own size.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' +
                                         height);
    }

    // Try to get force shape & min / max size
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    com.google.zxing.Dimension minSize = null;
    com.google.zxing.Dimension maxSize = null;
    // Without hints the shape stays FORCE_NONE and both bounds stay null; a hint value of the
    // wrong type fails its cast below with ClassCastException.
    if (hints != null) {
      SymbolShapeHint requestedShape =
        (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      com.google.zxing.Dimension requestedMinSize =
        (com.google.zxing.Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      com.google.zxing.Dimension requestedMaxSize =
        (com.google.zxing.Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1. step: Data encodation
    String encoded = HighLevelEncoder.b(contents, shape, minSize, maxSize);

    // Sized from the length of the encoded string, not of contents, using the same shape and
    // bounds given to the encoder.
    SymbolInfo symbolInfo = SymbolInfo.l(encoded.length(), shape, minSize, maxSize, true);

    //2. step: codeword generation
    String codewords = ContentEncoder.encode(encoded, symbolInfo);

    //3. step: Module placement in Matrix
    DataPlacement placement =
       new DataPlacement(codewords, symbolInfo.h(),symbolInfo.g());
         // Runs before placeModules, which reads the result through getModule over the same h() by
         // g() extents passed to the constructor.
         placement.place();

    //4. step: low-level encoding
    return placeModules(placement, symbolInfo, width, height);
  }

  private static BitMatrix placeModules(DataPlacement placement,
      SymbolInfo symbolInfo, int width, int height) {
    int symbolWidth = symbolInfo.h();
    int symbolHeight = symbolInfo.g();

    ByteMatrix matrix = new ByteMatrix(symbolInfo.j(), symbolInfo.i());

    // matrixX and matrixY are cursors apart from x and y; they advance for each edge cell written,
    // so edge and data cells never share a position.
    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      // A top row opens each block of symbolInfo.e data rows and the bottom check closes it, so e
      // = 10 with symbolHeight 20 gives 2 × (1 + 10 + 1) = 24 rows.
      if ((y % symbolInfo.e) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {
          matrix.g(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.d) == 0) {
          // Columns follow the same block rule with symbolInfo.d: a true cell before x = 0, d, 2d
          // and so on, and after each x = d - 1 a cell that is true on even y.
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.g(matrixX, matrixY, placement.getModule(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.d) == (symbolInfo.d - 1)) {
          matrix.g(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      // Moves past the data row just written, whether or not a bottom edge row follows.
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.e) == 
            (symbolInfo.e - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }

    return renderMatrix(matrix, width, height);
  }
}
