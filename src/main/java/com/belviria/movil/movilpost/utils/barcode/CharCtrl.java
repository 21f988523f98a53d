package com.belviria.movil.movilpost.utils.barcode;

/**
 * <p> Reemplazas para los caracteres de control de las cadenas de texto que
 * pueden ir embebidos dentro de ellas. </p>
 */
public enum CharCtrl {
    /** Start Of Heading - Start Of Header. */
    SOH(1),
    /** Start of Text. */
    STX(2),
    /** End Of Text. */
    ETX(3),
    /** End Of Transmission. */
    EOT(4),
    /** Enquiry. */
    ENQ(5),
    /** Acknowledge. */
    ACK(6),
    /** Bell. audible or attention signals. */
    BEL(7),
    /** Backspace. */
    BS(8),
    /** Horizontal Tab - character tabulation. */
    HT(9),
    /** Line Feed - New line - End Of Line - line break. */
    LF(10),
    /** Vertical tab. */
    VT(11),
    /** Form feed - New page NP. */
    FF(12),
    /** Carriage return. */
    CR(13),
    /** Shift Out - Locking-Shift One. */
    SO(14),
    /** Shift In - Locking-Shift Zero. */
    SI(15),
    /** Data Link Escape - escape datalink. */
    DLE(16),
    /** Device Control 1 (oft. XON). */
    DC1(17),
    /** Device Control 2. */
    DC2(18),
    /** Device Control 3 (oft. XOFF). */
    DC3(19),
    /** Device Control 4. */
    DC4(20),
    /** Negative Acknowledge. */
    NAK(21),
    /** Synchronous Idle - Synchronise (sync) character that is used
     in the absence of any other character (idle) to provide a signal
     from which synchronous transmission could be constructed in the
     absence of any other character by systems synchronised by
     characters. */
    SYN(22),
    /** End of Transmission Block - End of Trans Block. */
    ETB(23),
    /** Cancel. */
    CAN(24),
    /** End of Medium - line break - Treated on paper tape formats
     as signalling operator intervention is required - (obsolete). */
    EM(25),
    /** Substitute - replacement for a character which is recognised
     to be invalid -Begin File -Break Character. */
    SUB(26),
    /** Escape. */
    ESC(27),
    /** File Separator - Information Separator 4. */
    FS(28),
    /** Group Separators - Information Separator 3. */
    GS(29),
    /** Record Separator (Information Separator 2) - request to send DEC. */
    RS(30),
    /** Unit Separator (Information Separator 1) - Send or receive request
     - separate files parts - End Of TX. */
    US(31),
    /** DELete - Initially "take all characters to be ignored". */
    DEL(127),
    ;

    /** Character codificado. */
    public final char character;

    /**
     * <p> Constructor de clase Java. </p>
     *
     * @param code c&oacute;digo del valor decimal del caracter.
     */
    CharCtrl(int code) {
        //Assign char.
        character = (char) code;
    }

    /**
     * <p> Obtiene el s&iacute;mbolo del caracter para el c&oacute;digo de las cadenas. </p>
     *
     * @return s&iacute;mbolo del caracter de control.
     */
    public String symbol() {
        // The symbol is the constant name in brackets, so CR gives "[CR]", as used in masks like
        // "$codigo[CR]".
        String name = name();

        // The capacity fits the name plus both brackets exactly.
        StringBuilder result = new StringBuilder(name.length() + 2);
        result.append('[').append(name).append(']');

        return result.toString();
    }

    /**
     * Replaces every "[NAME]" token with its control char, one constant at a time in declaration
     * order. The brackets keep names from overlapping, so "[SO]" never matches inside "[SOH]". A
     * null source throws NullPointerException.
     */
    public static String remplazarSimbolos(String source) {
        //Iterate all control characters.
        for (CharCtrl charCtrl : CharCtrl.values()) {
            //Simbol.
            String phrase = charCtrl.symbol();
            int length = phrase.length();
            //Verify and change the symbols for chars.
            int index;
            // The search restarts from the beginning after each replacement. It ends because the
            // inserted char is never a bracket.
            while ((index = source.indexOf(phrase)) != -1) {
                //All text.
                int lengthText = source.length();
                //Construct the text
                StringBuilder text = new StringBuilder(lengthText);
                text.append(source.substring(0, index));
                text.append(charCtrl.character);
                // index + length skips the whole token, closing bracket included.
                text.append(source.substring(index + length, lengthText));

                //Replace the source.
                source = text.toString();
            }
        }
        //Return source
        return source;
    }
}
