/**
 * Counts the steps of a short timed effect at a board position. advance is called once per tick.
 * For type 0, progress rises by one every third call; the ninth call sets finished and returns
 * false, and every earlier call returns true. Other types leave increment at 0, so they never
 * finish.
 */
public final class Ticker {

    public int x;
    public int y;
    public int type;
    public int phase;
    public int height;

    public byte progress;
    public byte counter;
    public byte increment;
    public boolean finished;

    public Ticker(int target_x, int target_y, int ticker_type) {
        x = target_x;
        y = target_y;
        height = 16;
        type = ticker_type;
        counter = 2;

        switch (type) {
            case 0:
                progress = 0;
                increment = 1;
                phase = 0;
                break;
        }
        finished = false;
    }

    public final boolean advance() {
        if (counter > 0) {
            --counter;
        } else {
            counter = 2;
            progress += increment;
            switch (type) {
                case 0:
                    if (progress > 2) {
                        finished = true;
                        return false;
                    }
                    break;
            }
        }
        return true;
    }
}
