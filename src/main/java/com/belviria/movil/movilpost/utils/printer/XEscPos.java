/*
 * Expands a text template whose placeholders (xTxt, xQR, x1D, xPDF417, xCut, xPrintArea) stand for
 * ESC/POS output. load scans the template once per pattern, and each writer parses the match's
 * arguments and drives esc. esc writes into buffer, and takeBytes moves those bytes into commands,
 * with the matched text stored at the same index in groups. toEscPos then replaces each matched
 * text with its bytes as a string. An instance accumulates state, so load must come before
 * toEscPos; replaceEscPos does both on a fresh instance.
 */
package com.belviria.movil.movilpost.utils.printer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.io.IOUtils;
import juno.util.Collect;
import juno.util.Convert;
import juno.util.Strings;

import zaldanor.connection.OutputStreamSocket;
import zaldanor.escpos.ESCPos;

/**
 * Parsea y genera codigos de impresion generica esc/pos
 */
public class XEscPos implements Closeable {

  /**
   * Needs nine comma-separated fields with the last one in double quotes; for example
   * xTxt:2,2,,,,L,,,"Texto" matches, while unquoted text after the eighth comma does not.
   */
  private static final Pattern xTxt = Pattern.compile("xTxt:([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),\"([^\"]*)\"");
  private static final Pattern xQR = Pattern.compile("xQR:\"([^\"]*)\"");
  private static final Pattern x1D = Pattern.compile("x1D:(\\d+),(\\d+),\"([^\"]*)\"");
  private static final Pattern xPDF417 = Pattern.compile("xPDF417:\"([^\"]*)\"");
  private static final Pattern xCut = Pattern.compile("xCut:");
  /**
   * Has no capture groups; writePrintArea re-splits the whole matched text instead.
   */
  private static final Pattern xPrintArea = Pattern.compile("xPrintArea:\\d+,\\d+,\\d+,\\d+");

  /**
   * Parallel lists: groups holds the placeholder text, and commands holds its bytes at the same
   * index.
   */
  public final ArrayList<String> groups = new ArrayList<>();
  public final ArrayList<byte[]> commands = new ArrayList<>();
  public final ByteArrayOutputStream buffer = IOUtils.arrayOutputStream();
  /**
   * Output goes to the in-memory buffer instead of a printer, so each writer can collect its own
   * bytes.
   */
  public final ESCPos esc = new ESCPos(new OutputStreamSocket(buffer));


  public XEscPos() {
  }

  public void addCommand(String group, byte[] command){
    groups.add(group);
    commands.add(command);
  }

  /**
   * The pattern order fixes the order of entries in groups, not their position in the template.
   * Replacement is by text, so this order matters only when one placeholder's text contains
   * another's.
   */
  public void load(String template) throws Exception {
    Matcher mTxt = xTxt.matcher(template);
    while (mTxt.find())
      writeText(mTxt.group());

    Matcher mQr = xQR.matcher(template);
    while (mQr.find())
      writeQr(mQr.group());

    Matcher m1D = x1D.matcher(template);
    while (m1D.find())
      writeBarcode(m1D.group());

    Matcher mPdf = xPDF417.matcher(template);
    while (mPdf.find())
      writePdf417(mPdf.group());

    Matcher mCut = xCut.matcher(template);
    while (mCut.find())
      writeCut(mCut.group());

    Matcher mArea = xPrintArea.matcher(template);
    while (mArea.find())
      writePrintArea(mArea.group());
  }

  @Override
  public void close() throws IOException {
    buffer.close();
  }

  public String toEscPos(String template) {
    for (int i = 0; i < groups.size(); i++) {
      // String.replace substitutes every occurrence, so a placeholder repeated in the template is
      // fully replaced by its first pair; later identical pairs find nothing left.
      template = template.replace(groups.get(i), toString(commands.get(i)));
    }
    return template;
  }

  public void writeQr(String command){
    String[] args = getArgs(command, "xQR:");
    String qr = getContent(args, 0);
    esc.init().printQR(qr, 50, 4, 49);
    addCommand(command, takeBytes());
  }

  public void writeBarcode(String command){
    String[] args = getArgs(command, "x1D:");
    // For x1D:2,40,"1234" this yields type 2, height 40 and content 1234. A missing or empty first
    // or second field falls back to 2 and 40.
    int type = getInt(args, 0, 2);
    int height = getInt(args, 1, 40);
    String content = getContent(args, 2);
    esc.init().printBarcode(content, (byte) 'I', height, type, (byte) 0, (byte) 2);
    addCommand(command, takeBytes());
  }

  public void writePdf417(String command){
    String[] args =getArgs(command, "xPDF417:");
    String content = getContent(args, 0);
    esc.init().printPSDCode(content, 0, 4, 3, 0, 0, 49);
    addCommand(command, takeBytes());
  }

  public void writeCut(String command){
    // Cuts and then calls init, so the commands after the cut start from reset settings.
    esc.cut().init();
    addCommand(command, takeBytes());
  }

  public void writePrintArea(String command){
    String[] args =getArgs(command, "xPrintArea:");
    // The pattern always supplies four digit fields, so the defaults (width 400, others 0) apply
    // only when the method is called directly with shorter text.
    int width = getInt(args, 0, 400);
    int height = getInt(args, 1, 0);
    int top = getInt(args, 2, 0);
    int left = getInt(args, 3, 0);
    esc.init().setPrintArea(width, height, top, left);
    addCommand(command, takeBytes());
  }

  /**
   * Unlike the other writers it does not call init; instead it sets each style explicitly, so the
   * previous text's style does not carry over.
   */
  public void writeText(String command){
    String[] args = getArgs(command, "xTxt:");
    int fontSizeW = getInt(args, 0, 0);
    int fontSizeH = getInt(args, 1, 0);
    boolean zoom = getBool(args, 2);
    boolean inverse = getBool(args, 3);
    boolean doubleStrike = getBool(args, 4);
    // Trim and upper-casing let " c" select centre alignment.
    String alignment = getString(args, 5).trim().toUpperCase();
    boolean bold = getBool(args, 6);
    boolean underline = getBool(args, 7);
    String content = getContent(args, 8);


    esc.setFontSize(fontSizeW, fontSizeH);
    esc.setInverse(inverse);
    esc.setDoubleStrike(doubleStrike);
    // 0 = izquierda, 1 = centro, 2 = derecha
    switch (alignment){
      case "L": esc.setAlignment((byte) 0); break;
      case "R": esc.setAlignment((byte) 2); break;
      case "C": esc.setAlignment((byte) 1); break;
      default: esc.setAlignment((byte) 0);
    }
    esc.setBold(bold);
    // True sends 2 and false sends 0.
    esc.setUnderline(underline ? (byte) 2 : (byte) 0);
    esc.print(content);
    addCommand(command, takeBytes());
  }

  public static String[] getArgs(String command, String tag){
    // Example: x1D:2,40,"1234" gives ["2", "40", "\"1234\""]. A comma inside the quotes does not
    // split.
    return command.replace(tag, "").split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
  }

  /**
   * A missing or empty field gives an empty string; otherwise the part between the double quotes
   * is returned.
   */
  public static String getContent(String[] args, int index){
    String s = Collect.get(args, index);
    if(Strings.isEmpty(s))
      return "";
    return Strings.subStr(s, "\"", "\"");
  }

  public static String getString(String[] args, int index){
    String s = Collect.get(args, index);
    if(Strings.isEmpty(s))
      return "";
    return s;
  }

  public static int getInt(String[] args, int index, int defaultValue){
    String s = Collect.get(args, index);
    if(Strings.isEmpty(s))
      return defaultValue;
    // For " 40" the trim gives 40; empty, missing or unparsable text gives defaultValue.
    return Convert.toInt(s.trim(), defaultValue);
  }

  public static boolean getBool(String[] args, int index){
    String s = Collect.get(args, index);
    if(Strings.isEmpty(s))
      return false;
    // Empty or missing fields count as false, as does text that cannot be converted.
    return Convert.toBool(s.trim(), false);
  }

  /**
   * The reset in finally empties the buffer, so the next command's bytes start with nothing from
   * this one.
   */
  private byte[] takeBytes(){
    try{
      return buffer.toByteArray();
    }finally {
      buffer.reset();
    }
  }

  /**
   * Maps one char per byte, so the resulting string is as long as the command's byte array.
   */
  public static String toString(byte[] bytes){
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      chars[i] = (char)bytes[i];
    }
    return new String(chars);
  }

  /**
   * The try-with-resources closes the instance's buffer once the expanded template is returned.
   */
  public static String replaceEscPos(String template) throws Exception {
    Log.d("xEscPos", "replaceEscPos");
    try (XEscPos xESC = new XEscPos()){
      xESC.load(template);
      return xESC.toEscPos(template);
    }
  }

  /**
   * Expands a sample template and prints the result in readable form through
   * ESCPos.toPrintableString.
   */
  public static void main(String[] args) throws Exception {
    String template =
            "NOM\n" +
              "xQR:QR Test Text\n" +
              "\n" +
              "xTxt:2,2,,,,L,,,Texto Grande\n" +
              "xTxt:1,1,,,,L,,,Texto Chico\n" +
              "xTxt:,,,,,L,,,Texto Chico 2\n" +
              "\n" +
              "\n" +
              "xTxt:,,,,,L,,,Izquierda\n" +
              "x1D: 40, 2,1234\n" +
              "xQR:QR Test Text\n" +
              "xTxt:,,,,,C,,,Centro\n" +
              "x1D: 40, 2,1234\n" +
              "xQR:QR Test Text\n" +
              "xTxt:,,,,,R,,,Derecha\n" +
              "x1D: 40, 2,1234\n" +
              "xQR:QR Test Text\n" +
              "\n" +
              "\n" +
              "xTxt:,,,,,L,,True,Subrayar\n" +
              "xTxt:,,,,,L,True,,Negrita\n" +
              "xTxt:,,,True,,L,,,Invertido\n" +
              "\n" +
              "xPDF417:PDF417 \n" +
              "\n" +
              "xTxt:2,2,,,,L,True,True,Texto Grande/Negrita/Subrayar\n" +
              "\n" +
              "xTxt:,,,,,L,,,\n" +
              "xCut:\n"
            ;


    try (XEscPos xESC = new XEscPos()){
      xESC.load(template);
      String esc = xESC.toEscPos(template);
      System.out.println(ESCPos.toPrintableString(esc));
    }
  }

}
