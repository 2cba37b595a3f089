package app.agent;

/**
 * A loaded response file: its contents, which locations could be read, and which one was used
 * ("primary" or "alternate", null when none). It is sent to the page as JSON.
 */
public class Endpoint {

    public String contents;
    public boolean primaryAvailable;
    public boolean alternateAvailable;
    public String loadState;


    public Endpoint(String contents, boolean primaryAvailable, boolean alternateAvailable, String loadState) {
        this.contents = contents;
        this.primaryAvailable = primaryAvailable;
        this.alternateAvailable = alternateAvailable;
        this.loadState = loadState;
    }

}
