// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.Language (outside code nobody serves):
// splits text into paragraphs, sentences and words with their offsets, reads HTML and SearchML
// documents, and reads stop-word lists. Subclasses decide the form a word is indexed under.
package com.ibm.hrl.juru;

import com.ibm.hrl.juru.profiling.AutoWord;
import com.ibm.hrl.juru.profiling.Context;
import com.ibm.hrl.juru.profiling.HTMLContext;
import com.ibm.hrl.juru.profiling.SentTerm;
import com.ibm.hrl.utils.HTMLParse.Fragement;
import com.ibm.hrl.utils.xml.SearchMLContext;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.BreakIterator;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Language {
  private static final Pattern PARAGRAPH_BREAK = Pattern.compile("\\n[ \\t\\f\\r]*\\n\\s*");
  private static final Pattern TAG_NAME = Pattern.compile("^\\s*(/?[^\\s/>]+)");
  private static final Set<String> BLOCK_TAGS = Set.of("html", "head", "title", "body", "p", "div",
      "br", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "tr", "td", "th", "table",
      "blockquote", "pre", "hr", "section", "article", "header", "footer");

  private final String mName;

  protected Language(String aName) {
    mName = aName;
  }

  public String getName() {
    return mName;
  }

  /** The form a word is indexed under (a stem, or the lower-cased word). */
  protected abstract String indexForm(String aWord);

  public Context parse(String aText) {
    return new Context(aText, this, sentences(aText));
  }

  public HTMLContext parseHTML(String aHtml) {
    StringBuilder text = new StringBuilder();
    Vector fragments = new Vector();
    String title = "";
    int fragStart = 0;
    int i = 0;
    while (i < aHtml.length()) {
      char c = aHtml.charAt(i);
      if (c == '<' && aHtml.startsWith("<!--", i)) {
        int end = aHtml.indexOf("-->", i);
        i = end < 0 ? aHtml.length() : end + 3;
      } else if (c == '<') {
        int end = aHtml.indexOf('>', i);
        if (end < 0) {
          end = aHtml.length() - 1;
        }
        Matcher name = TAG_NAME.matcher(aHtml.substring(i + 1, end));
        String tag = name.find() ? name.group(1).toLowerCase() : "";
        i = end + 1;
        if (tag.isEmpty() || tag.startsWith("!") || tag.startsWith("?")) {
          continue;
        }
        fragments.addElement(new Fragement(fragStart, text.length(), tag));
        if (tag.equals("/title")) {
          title = text.substring(fragStart).trim();
        }
        if (tag.equals("script") || tag.equals("style")) {
          int close = aHtml.toLowerCase().indexOf("</" + tag, i);
          i = close < 0 ? aHtml.length() : close;
        }
        if (BLOCK_TAGS.contains(tag.startsWith("/") ? tag.substring(1) : tag)) {
          while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text.setLength(text.length() - 1);
          }
          if (text.length() > 0 && !text.toString().endsWith("\n\n")) {
            text.append("\n\n");
          }
        }
        fragStart = text.length();
      } else if (c == '&') {
        int semi = aHtml.indexOf(';', i);
        String entity = semi > i && semi - i < 10 ? aHtml.substring(i + 1, semi) : "";
        String decoded = decodeEntity(entity);
        if (decoded == null) {
          text.append(c);
          i++;
        } else {
          text.append(decoded);
          i = semi + 1;
        }
      } else if (Character.isWhitespace(c)) {
        int len = text.length();
        if (len > 0 && !Character.isWhitespace(text.charAt(len - 1))) {
          text.append(' ');
        }
        i++;
      } else {
        text.append(c);
        i++;
      }
    }
    fragments.addElement(new Fragement(fragStart, text.length(), ""));
    String plain = text.toString();
    return new HTMLContext(plain, this, sentences(plain), title, fragments);
  }

  private static String decodeEntity(String aEntity) {
    switch (aEntity) {
      case "amp": return "&";
      case "lt": return "<";
      case "gt": return ">";
      case "quot": return "\"";
      case "apos": return "'";
      case "nbsp": return " ";
      default:
        if (aEntity.matches("#[0-9]+")) {
          return new String(Character.toChars(Integer.parseInt(aEntity.substring(1))));
        }
        if (aEntity.matches("#[xX][0-9a-fA-F]+")) {
          return new String(Character.toChars(Integer.parseInt(aEntity.substring(2), 16)));
        }
        return null;
    }
  }

  /** Reads a SearchML (XML) document: the text of its elements, and its title element. */
  public SearchMLContext parseSearchML(String aXml) throws SAXException, IOException {
    StringBuilder text = new StringBuilder();
    StringBuilder title = new StringBuilder();
    DefaultHandler handler = new DefaultHandler() {
      private int inTitle = 0;

      public void startElement(String uri, String local, String qName, Attributes atts) {
        if (qName.equalsIgnoreCase("title")) {
          inTitle++;
        }
      }

      public void endElement(String uri, String local, String qName) {
        if (qName.equalsIgnoreCase("title")) {
          inTitle--;
        }
        if (text.length() > 0 && !text.toString().endsWith("\n\n")) {
          text.append("\n\n");
        }
      }

      public void characters(char[] ch, int start, int length) {
        String s = new String(ch, start, length).replaceAll("\\s+", " ");
        if (text.length() == 0 || text.toString().endsWith("\n\n")) {
          s = s.replaceAll("^ +", "");
        }
        text.append(s);
        if (inTitle > 0) {
          title.append(s);
        }
      }
    };
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(aXml)), handler);
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    String plain = text.toString().trim();
    return new SearchMLContext(plain, this, sentences(plain), title.toString().trim());
  }

  /** Sentences of aText (SentTerm), numbered by paragraph; paragraphs end at blank lines. */
  protected Vector sentences(String aText) {
    Vector result = new Vector();
    Matcher breaks = PARAGRAPH_BREAK.matcher(aText);
    int paraStart = 0;
    int paraNum = 0;
    while (paraStart < aText.length()) {
      int paraEnd = aText.length();
      int next = aText.length();
      if (breaks.find()) {
        paraEnd = breaks.start();
        next = breaks.end();
      }
      int before = result.size();
      BreakIterator sentences = BreakIterator.getSentenceInstance();
      sentences.setText(aText.substring(paraStart, paraEnd));
      int s = sentences.first();
      for (int e = sentences.next(); e != BreakIterator.DONE; s = e, e = sentences.next()) {
        int start = paraStart + s;
        int end = paraStart + e;
        while (start < end && Character.isWhitespace(aText.charAt(start))) {
          start++;
        }
        while (end > start && Character.isWhitespace(aText.charAt(end - 1))) {
          end--;
        }
        if (end > start) {
          result.addElement(new SentTerm(start, end - start, paraNum, words(aText.substring(start, end))));
        }
      }
      if (result.size() > before) {
        paraNum++;
      }
      paraStart = next;
    }
    return result;
  }

  private Vector words(String aSentence) {
    Vector words = new Vector();
    BreakIterator it = BreakIterator.getWordInstance();
    it.setText(aSentence);
    int s = it.first();
    for (int e = it.next(); e != BreakIterator.DONE; s = e, e = it.next()) {
      String w = aSentence.substring(s, e);
      if (w.codePoints().anyMatch(Character::isLetterOrDigit)) {
        words.addElement(new AutoWord(indexForm(w), e - s, s, words.size()));
      }
    }
    return words;
  }

  /** Reads a stop-word list, one or more words a line ('#' starts a comment line), keyed by word. */
  public static Hashtable readStopwordsFromList(String aFileName) throws IOException {
    Hashtable table = new Hashtable();
    for (String line : Files.readAllLines(Paths.get(aFileName), StandardCharsets.UTF_8)) {
      if (line.trim().startsWith("#")) {
        continue;
      }
      for (String word : line.trim().split("\\s+")) {
        if (!word.isEmpty()) {
          table.put(word, word);
        }
      }
    }
    return table;
  }
}
