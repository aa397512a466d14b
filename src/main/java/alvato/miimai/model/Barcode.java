package alvato.miimai.model;

/**
 * One EAN barcode of one volume of a book, as the service's barcode rows carry it.
 */
public class Barcode {
    private int id;
    private String barcode;
    private int bookid;
    private int volumeid;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public int getBookid() { return bookid; }
    public void setBookid(int bookid) { this.bookid = bookid; }
    public int getVolumeid() { return volumeid; }
    public void setVolumeid(int volumeid) { this.volumeid = volumeid; }
}
