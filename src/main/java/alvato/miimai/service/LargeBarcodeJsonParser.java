/*
 * Streams JSON replies token by token into model objects with Android's JsonReader. There are two
 * parallel chains, one for barcodes and one for books. In each, a stream entry point wraps the
 * input as UTF-8 and closes the reader, a result reader walks the top-level object, an array
 * reader loops over the items, and an item reader maps known keys onto setters. Unknown keys are
 * skipped at every level, so extra fields from the server do not stop the parse.
 */
package alvato.miimai.service;

import android.util.JsonReader;

import alvato.miimai.model.Barcode;
import alvato.miimai.model.Book;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LargeBarcodeJsonParser {

  /**
   * The finally block closes the reader, and with it the wrapped stream, whether parsing returns
   * or throws.
   */
  public static BarcodeServiceResult readJsonBarcodeStream(InputStream in) throws IOException {
    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

    try {
      return readNewBarcodeResult(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Keys may arrive in any order. A key that never appears leaves its field null, so callers must
   * check barcodes for null. For example, {"result":"success","extra":1} gives result "success",
   * with lastupdate and barcodes null and the extra value skipped.
   */
  public static BarcodeServiceResult readNewBarcodeResult(JsonReader reader) throws IOException {
    BarcodeServiceResult barcodeResult = new BarcodeServiceResult();
    reader.beginObject();

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "result":
          barcodeResult.result = reader.nextString();
          break;
        case "lastupdate":
          barcodeResult.lastupdate = reader.nextString();
          break;
        case "barcodes":
          barcodeResult.barcodes = readBarcodeArray(reader);
          break;
        default:
          // skipValue consumes the whole value, including any nested object or array, which keeps
          // the reader aligned for the next nextName call.
          reader.skipValue();
          break;
      }
    }

    reader.endObject();

    return barcodeResult;
  }

  /**
   * An empty JSON array yields an empty list, not null.
   */
  public static List<Barcode> readBarcodeArray(JsonReader reader) throws IOException {
    List<Barcode> barcodes = new ArrayList<Barcode>();

    reader.beginArray();
    while (reader.hasNext()) {
      barcodes.add(readBarcode(reader));
    }
    reader.endArray();

    return barcodes;
  }

  public static Barcode readBarcode(JsonReader reader) throws IOException {
    Barcode result = new Barcode();

    reader.beginObject();
    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "id":
          // nextInt throws when the value cannot be read as an int, and that exception ends the
          // parse of the whole stream.
          result.setId(reader.nextInt());
          break;
        case "bookid":
          result.setBookid(reader.nextInt());
          break;
        case "volumeid":
          result.setVolumeid(reader.nextInt());
          break;
        case "barcode":
          result.setBarcode(reader.nextString());
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();

    return result;
  }

  /**
   * Plain holder for one barcode reply. readNewBarcodeResult fills its public fields directly.
   */
  public static class BarcodeServiceResult {
    public String result;
    public String lastupdate;
    public List<Barcode> barcodes;
  }

  public static BookServiceResult readJsonBookStream(InputStream in) throws IOException {
    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

    try {
      return readNewBookResult(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Mirrors readNewBarcodeResult, except that the item list sits under the books key. A missing
   * key leaves books null.
   */
  public static BookServiceResult readNewBookResult(JsonReader reader) throws IOException {
    BookServiceResult bookResult = new BookServiceResult();
    reader.beginObject();

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "result":
          bookResult.result = reader.nextString();
          break;
        case "lastupdate":
          bookResult.lastupdate = reader.nextString();
          break;
        case "books":
          bookResult.books = readBookArray(reader);
          break;
        default:
          reader.skipValue();
          break;
      }
    }

    reader.endObject();

    return bookResult;
  }

  public static List<Book> readBookArray(JsonReader reader) throws IOException {
    List<Book> books = new ArrayList<Book>();

    reader.beginArray();
    while (reader.hasNext()) {
      books.add(readBook(reader));
    }
    reader.endArray();

    return books;
  }

  /**
   * Values reach the setters in the types they are read as: volume, press, type and complete as
   * ints, and genre, the names and author as strings. A JSON null under a string key makes
   * nextString throw.
   */
  public static Book readBook(JsonReader reader) throws IOException {
    Book result = new Book();

    reader.beginObject();
    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "id":
          result.setId(reader.nextInt());
          break;
        case "genre":
          result.setGenre(reader.nextString());
          break;
        case "volume":
          result.setVolume(reader.nextInt());
          break;
        case "press":
          result.setPress(reader.nextInt());
          break;
        case "type":
          result.setType(reader.nextInt());
          break;
        case "enname":
          result.setEnName(reader.nextString());
          break;
        case "thname":
          result.setThName(reader.nextString());
          break;
        case "author":
          result.setAuthor(reader.nextString());
          break;
        case "complete":
          result.setComplete(reader.nextInt());
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();

    return result;
  }

  public static class BookServiceResult {
    public String result;
    public String lastupdate;
    public List<Book> books;
  }

}
