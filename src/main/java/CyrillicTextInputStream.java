import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bytes from a PageLoader into Unicode chars, optionally skipping <...> tags.
 */
public final class CyrillicTextInputStream extends InputStream {

    // INSTANCE FIELDS
    private PageLoader source;

    /**
     * 1 and 2 select the two recodings in read(); other values return bytes 128..255 unchanged.
     */
    public int codepage; 
    public boolean stripTags;
    

    // Текущие позиции в потоке ввода и выводе
    // (в байтах)
    private int sourcePos;
    private int charPos;

    // Таблица перекодировки русских букв (коды 192..255)
    private static byte[] charMap = {
    126,96,97,118,100,101,116,99,117,104,105,106,107,108,109,110,111,127,
        112,113,114,115,102,98,124,123,103,120,125,121,119,122,94,64,65,
        86,68,69,84,67,85,72,73,74,75,76,77,78,79,95,80,81,82,83,70,66,
        92,91,71,88,93,89,87,90
    };


    public CyrillicTextInputStream(PageLoader source, int codepage, boolean stripTags) {
        this.source = source;
        this.codepage = codepage;
        this.stripTags = stripTags;

        sourcePos = 0;
        charPos = 0;
    }
    
    /**
     * The end is reached when charPos, which counts returned chars, equals source.totalLength.
     */
    public final int read() throws IOException {
        if (charPos == source.totalLength) {
            // конец файла
            return -1;
        } else { // обычный символ 
            int c = source.read();
            charPos++;
            sourcePos++;
            // Пропускаем теги, в том числе идущие подряд
            while (stripTags && c == '<') {
                // Stopping at -1 keeps a tag cut off at the end from looping forever; -1 is then
                // returned.
                while (c != '>' && c != -1) {
                    c = source.read();
                    sourcePos++;
                }
                c = source.read();
                sourcePos++;
            }
            // -1 reads no byte and gives no char, also while the rest is still loading
            if (c == -1) {
                charPos--;
                sourcePos = source.readPos;
            }

            // Перекодировка
            if (c >= 128) { // символ за пределами ASCII
                switch (codepage) {
                    case 1:
                        // 192 becomes 1040 (U+0410) and 255 becomes 1103 (U+044F).
                        if (c >= 192) { 
                            // русские буквы
                            c+=848;
                        } else if (c == 168) {
                            // Ё
                            c = 1025;
                        } else if (c == 184) {
                            // ё
                            c = 1105;
                        }
                        break;
                    case 2:
                        // Only c >= 192 indexes charMap, so indices stay 0..63; the entry minus
                        // 0x40 is added to 0x0410.
                        if ( c >= 192 ) { 
                            // русские буквы
                            c =  0x0410 + charMap[c-192] - 0x40;
                        } else if (c == 179) {
                            // Ё
                            c = 1025;
                        } else if (c == 163) {
                            // ё
                            c = 1105;
                        }
                        break;
                    default:
                        // остальные кодировки
                }
            } else if (c < 32 && c > 0) { // управляющий символ заменяем пробелом
                // Codes 1..31 become spaces; 0 and -1 pass through.
                c = 32;
            }

            return c;
        }
    }

    public final int remaining() {
        // Equals totalLength minus the bytes skipped inside tags since the last setPosition.
        return source.totalLength - sourcePos + charPos;
    }

    /**
     * Sets source and output positions to one value, so the argument is a source byte offset.
     */
    public final void setPosition(int newPosition) {
        this.sourcePos = newPosition;
        this.charPos = newPosition;
        this.source.readPos = newPosition;
    }
}
