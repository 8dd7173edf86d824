import javax.microedition.lcdui.Font;

/**
 * The game's one text font and its metrics; Shared extends it, so every class reads them.
 */
interface TextMetrics {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Fixed advance used when wrapping text: the widest letter, so a wrapped line always fits.
    int glyphWidth = font.charWidth('W');
    int lineHeight = font.getHeight();
}
