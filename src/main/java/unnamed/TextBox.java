package unnamed;

// The dialog box of the game screen: its text, page, choices and layout. GameScreen lays it out
// (say), steps it (update, handleKey) and draws it (paint).
public final class TextBox {
    public GameScreen owner;
    public boolean visible = false;
    public boolean background = false;
    public int speakerId;
    public boolean framed;
    public String speakerName;
    public String text;
    public String choices;
    public boolean popup;
    public boolean closing;
    public int lines;
    public int lineWidth;
    public int duration;
    public int timer;
    public boolean typing;
    public int shownLength;
    public int startIndex;
    public BitmapFont cursor;
    public int x;
    public int y;
    public int width;
    public int height;
    // Popups never set rows, so it starts at the default page height.
    public int rows = 3;
    public boolean customLayout = false;
    public int customX;
    public int customY;
    public int customRows;
    public int customRight;
    public int choiceCount;
    public int selectedChoice;
    public int tick;

    public TextBox(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * The box counts as idle whenever it is hidden. The shop, the cheat and the tests wait on this
     * before acting.
     */
    public final boolean isIdle() {
        return !visible;
    }
}
