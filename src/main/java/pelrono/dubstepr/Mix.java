/*
 * Read-only record of one mix as the web service returns it: MusicService has Jackson map the JSON
 * reply onto these string fields, then uses getApi to build the stream address, getNome for the
 * notification's now-playing text and getId to fetch a mix again by id.
 */
package pelrono.dubstepr;

public class Mix {

    private String id;
    private String url;
    private String api;
    private String nome;
    private String descr;
    private String data;
    private String img;
    private String imgbig;
    private String username;
    private String usernamer;
    private String duration;
    private String download;

    // getters
    public String getId() {
        return id;
    }
    public String getUrl() {
        return url;
    }
    public String getApi() {
        return api;
    }
    public String getNome() {
        return nome;
    }
    public String getDescr() {
        return descr;
    }
    public String getData() {
        return data;
    }
    public String getImg() {
        return img;
    }
    public String getImgbig() {
        return imgbig;
    }
    public String getUsername() {
        return username;
    }
    public String getUsernamer() {
        return usernamer;
    }
    public String getDuration() {
        return duration;
    }
    public String getDownload() {
        return download;
    }
}
