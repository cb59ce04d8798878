/**
 * Holds one player's grid-aligned position, walking animation, a single upward shot, a five-digit
 * decimal score and the speed-up countdown. reset puts the player on the bottom row of the board.
 * updateMovement runs once per tick to step the walk and the shot, shoot starts a new shot, and
 * tickCountdown raises the shared level. Positions are pixels on a 16-pixel grid. The score lives
 * in scoreDigits, most significant digit first, and score holds its value only after
 * updateScoreValue runs.
 */
public final class Player {

    public int posX;

    public int posY;
    public int shotFace;
    public int targetY;
    public int targetX;
    public int prevTargetX;
    public int prevTargetY;
    public int direction;
    public int selectedFace;
    public int frame;
    public int facing;
    public byte frameTimer;
    public byte idleTimer;
    public int[] scoreDigits = new int[5];
    public int score;
    public int ticks;
    public int countdown;
    public int rowDelay;

    public final void clearScoreDigits() {
        int i = 5;
        while (--i >= 0) {
            scoreDigits[i] = 0;
        }
    }

    public final void reset(int column) {
        // Converts a column to pixels: column 3 gives x 48.
        posX = column << 4;
        posY = DiceGame.boardBottomY - 16;
        direction = 0;
        frame = 0;
        frameTimer = 1;
        idleTimer = 0;
        facing = 0;
        selectedFace = 1;
        shotFace = 0;
        // -1 marks that no shot is on screen; updateMovement sets it back to -1 once the shot
        // leaves the top.
        targetX = -1;
        prevTargetX = -1;
        ticks = 0;
        countdown = 16;
        rowDelay = 150;
        DiceGame.redraw = true;
    }

    public final void updateScoreValue() {
        score = (scoreDigits[4]
                + (10 * scoreDigits[3])
                + (100 * scoreDigits[2])
                + (1000 * scoreDigits[1])
                + (10000 * scoreDigits[0]));
    }

    /**
     * Adds each amount to its digit, then carries from the units upwards: digits 0,0,0,9,8 plus 5
     * units make the units 13, so units 3 and tens 10, then tens 0 and hundreds 1, giving 103.
     */
    public final void addToScore(int tenThousands, int thousands, int hundreds,
            int tens, int units) {
        scoreDigits[4] += units;
        scoreDigits[3] += tens;
        scoreDigits[2] += hundreds;
        scoreDigits[1] += thousands;
        scoreDigits[0] += tenThousands;

        // propagate carries towards the higher decimal digits; the ten-thousands digit has none
        // above it and keeps counting past 9
        int i = 5;
        while (--i > 0) {
            while (scoreDigits[i] > 9) {
                scoreDigits[i] -= 10;
                scoreDigits[i - 1] += 1;
            }
        }
    }

    /**
     * Every 16th call raises the level and shortens rowDelay by 25, so 150 falls to 125, 100, 75
     * and 50, then stays at 25.
     */
    public final void tickCountdown() {
        countdown -= 1;
        if (countdown == 0) {
            countdown = 16;
            rowDelay -= 25;
            DiceGame.level += 1;
            DiceGame.redraw = true;
            if (rowDelay < 25) {
                rowDelay = 25;
            }
        }
    }

    public final void updateMovement() {
        prevTargetX = targetX;
        prevTargetY = targetY;
        // The shot climbs one cell per tick and is cancelled once it passes y 0; the previous
        // target is saved first.
        if (shotFace != 0) {
            targetY -= 16;
            if (targetY < 0) {
                shotFace = 0;
                targetX = -1;
            }
        }

        if (direction != 0) {
            if (frame == 0) {
                frame = 16;
            }

            // Once frameTimer has been reset to 2, the frame advances every third tick and cycles
            // 16, 32, 16 because 48 wraps back.
            if (frameTimer > 0) {
                frameTimer -= 1;
            } else {
                frameTimer = 2;
                frame += 16;

                if (frame >= 48) {
                    frame = 16;
                }
            }
            if (direction < 0) {
                facing = 0;
            } else {
                facing = 16;
            }
        } else if (idleTimer > 0) {
            idleTimer -= 1;
        } else {
            frame = 0;
            facing = 0;
        }

        // Movement stops only when posX lands on a multiple of 16, so direction must divide 16 for
        // the player to halt on a cell.
        posX += direction;

        if (posX % 16 == 0) {
            direction = 0;
        }
    }

    public final void shoot() {
        shotFace = selectedFace;
        // Snaps the shot origin to the cell grid: x 37 becomes 32.
        targetX = (posX >> 4) << 4;
        targetY = (posY >> 4) << 4;
    }
}
