import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    //inaltimea randului
    public static final int ROW_HEIGHT = HugoBDF.lineHeight * 2 + 4;
    //spatierea literelor;
    public static final int LETTER_SPACING = 9;
    //dimensiune patratica
    public static final int GRID_CELL = 9;
    public static final int GRID_COLUMNS = 8;
    public static final int GRID_ROWS = 4;

    //marimea unui pas in secventa de slide
    public static final int SLIDE_STEP = 80;
    //marimea unui pas in efectul de fade
    public static final int FADE_STEP = 24;

    //index pentru state-ul in care nu se afiseaza nici un meniu
    public static final int STATE_GAME = 0;
    //index pentru state-ul principal
    public static final int STATE_MAIN = 1;
    //index pentru state-ul-ul score board-ului
    public static final int STATE_HIGHSCORE = 2;
    //index pentru state-ul in care se afiseaza instructiunile jocului
    public static final int STATE_INSTRUCTIONS = 3;
    //index pentru state-ul optiunilor
    public static final int STATE_OPTIONS = 4;
    //index pentru pause screen
    public static final int STATE_PAUSE = 5;
    //index pentru state-ul in care se introduce numele jucatorului dupa un highscore nou
    public static final int STATE_NEW_HIGHSCORE = 6;
    //diverse messaje catre player; retine la ce state sa se intoarca dupa ce se apasa o tasta
    public static final int STATE_MESSAGE = 7;

    //main menu
    public String playLabel,
            highscoreLabel,
            instructionsLabel,
            optionsLabel,
            exitLabel;
    //options
    public String soundsOnLabel,
            soundsOffLabel,
            vibrationOnLabel,
            vibrationOffLabel,
            backLabel;
    //pause menu
    public String continueLabel;
    //pause screen title
    public String pauseTitle;
    //instructions
    public String instructionsText;
    //new highscore
    public String newHighscoreTitle,
            deleteLabel,
            endLabel;
    //message stuff
    public String messageTitle,
            messageBody;
    public boolean hasMessageBody;

    public int returnState;

    //cand se apasa Play
    public boolean playRequested;

    //daca s-a apasat Exit
    public boolean exitRequested;

    //daca s-a apasat Exit in pause menu
    public boolean backRequested;

    //daca s-a apasat Continue in pause menu
    public boolean continueRequested;

    //meniul nu a fost desenat in ultimul frame
    public boolean needsRedraw;

    public int panelLeft,
            panelTop,
            panelRight,
            panelBottom;
    public boolean menuHidden;
    //state actual
    public int currentState;
    //state in care merge
    public int nextState;
    //pentru fading
    public boolean fadingIn;
    public int fadeLevel, fadeTarget;
    //coloanele din layout
    private static final int ALIGN = 0;
    private static final int WIDTH = 1;
    private static final int HEIGHT = 2;
    private static final int MAX_SELECTION = 3;
    //cat de deschis este panoul (0..256)
    public int slideOffset;
    //daca meniul este activ si desenat
    public boolean visible;
    //sageata pentru scroll in highscores si instructiuni
    public Sprite introArrow;
    public int lastDrawnSlide;

    /**
     * for each state: vertical offset of the content, panel width, panel height, number of selectable items
     */
    public int layout[][]
            = {
        {0, 0, 0, 1},
        //main
        {2, 70, 61, 5},
        //highscore
        {2, 90, 61, 1},
        //instructions
        {2, 90, 61, 1},
        //options
        {13, 70, 46, 2},
        //pause
        {8, 80, 50, 2},
        //new highscore
        {1, 90, 64, 2},
        //message
        {16, 90, 32, 1}
    };

    //records must be saved at the next state change
    public boolean needsSaveSync = false;
    //highscore attributes
    public int prevLetterCol, prevLetterRow, letterCol, letterRow;
    //attr pt. lungimea numelui
    public final int nameCapacity = 12;
    public int nameLength;
    //vector cu numele
    public char[] nameChars = new char[nameCapacity];
    //Attribute pt. scroll effect attr
    public int scrollOffset, selectedItem;
    //numele introdus de jucator
    public StringBuffer nameBuffer = new StringBuffer(nameCapacity);
    //ultima optiune selectata in fiecare state
    public int[] savedSelections = new int[8];
    //numaru curent al frame-ului
    public int frameCounter;
    //attr ce permit scrolling-ul
    public boolean canScrollDown, canScrollUp;
    //forces a full redraw of the letter grid
    public boolean letterRedrawNeeded;
    public int instructionLineCount;
    //instructions stuff again
    public String[] instructionLines;
    public int[] instructionLineWidths;

    public MenuScreen()
    {
        nameBuffer.setLength(nameCapacity);
    }

    public void loadStrings()
    {
        playLabel = Strings.get("MenuMainPlay");

        highscoreLabel = Strings.get("MenuMainHighscore");

        instructionsLabel = Strings.get("MenuMainInstructions");

        optionsLabel = Strings.get("MenuMainOptions");

        exitLabel = Strings.get("MenuMainExit");

        //options
        soundsOnLabel = Strings.get("MenuOptionsSoundsOn");

        soundsOffLabel = Strings.get("MenuOptionsSoundsOff");

        vibrationOnLabel = Strings.get("MenuOptionsVibrationOn");

        vibrationOffLabel = Strings.get("MenuOptionsVibrationOff");

        backLabel = Strings.get("MenuOptionsBack");

        //pause screen
        continueLabel = Strings.get("MenuPauseContinue");

        //pause title
        pauseTitle = Strings.get("MenuPause");

        instructionsText = Strings.get("MenuInstructionsText");

        // new highscore
        newHighscoreTitle = Strings.get("MenuNewHighscore");

        deleteLabel = Strings.get("MenuNewHighscoreDel");

        endLabel = Strings.get("MenuNewHighscoreEnd");

        //instructions setup
        if (instructionsText != null)
        {
            //get smallest text font
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            //make some room for arrow keys on the right
            instructionLineCount = countLines(instructionsText, f, layout[STATE_INSTRUCTIONS][WIDTH] - 6);

            instructionLines = new String[instructionLineCount];

            instructionLineWidths = new int[instructionLineCount];

            splitLines(instructionsText, instructionLines, instructionLineWidths, f, layout[STATE_INSTRUCTIONS][WIDTH] - 6);
        }

        //intro fade setup
        fadeLevel = 256;

        fadeTarget = 0;

        fadingIn = true;
    }

//used to calculate the position and size of each of the menu's panels
    public void updateSlide()
    {
        //if the menu has to be hidden
        if (currentState != STATE_PAUSE && currentState != STATE_NEW_HIGHSCORE && currentState != STATE_MESSAGE)
        {
            if (HugoBDF.keyPressCount > 200)
            {
                //hide the menu
                menuHidden = true;
            }
            else
            {
                menuHidden = false;
            }
        }

        if (menuHidden)
        {
            slideOffset -= SLIDE_STEP;

            if (slideOffset <= 0)
            {
                slideOffset = 0;
            }
        }
        else if (currentState != nextState)
        {
            slideOffset -= SLIDE_STEP;

            if (slideOffset <= 0)
            {
                //retine optiunea selectata in state-ul curent
                savedSelections[currentState] = selectedItem;

                //set current state
                currentState = nextState;

                scrollOffset = 0;

                //save if necessary
                if (needsSaveSync)
                {
                    needsSaveSync = false;

                    GameScreen.rendering = true;

                    GameScreen.showWaitMessage = true;

                    HugoBDF.getGameScreen().repaint();

                    //wait until the repaint is done
                    while (GameScreen.rendering)
                    {
                    }

                    HugoBDF.getGameScreen().saveRecords();
                }

                if (currentState != STATE_PAUSE)
                {
                    //restore last selected option on each menu
                    selectedItem = savedSelections[currentState];
                }
                else
                {
                    //pause menu always starts on the first option
                    selectedItem = 0;
                }
            }
        }
        //must be rolled up
        else if (currentState != STATE_GAME)
        {
            slideOffset += SLIDE_STEP;

            if (slideOffset >= 256)
            {
                slideOffset = 256;
            }
        }

        //now set panels' positions according to the current slide offset
        int midScreenx = HugoBDF.screenWidth >> 1,
                midPanelY = layout[currentState][ALIGN] + (layout[currentState][HEIGHT] >> 1),
                halfx = layout[currentState][WIDTH] >> 1,
                midPanelOffset = (layout[currentState][HEIGHT] * slideOffset) >> 9;

        panelLeft = midScreenx - halfx;

        panelRight = midScreenx + halfx;

        panelTop = midPanelY - midPanelOffset;

        panelBottom = midPanelY + midPanelOffset;
    }

    public void selectItem()
    {
        switch (currentState)
        {
            case STATE_MAIN:
            {
                switch (selectedItem)
                {
                    //Play
                    case 0:
                    {
                        setState(STATE_GAME);

                        playRequested = true;

                        HugoBDF.getSoundPlayer().stop();

                        break;
                    }

                    //Highscores
                    case 1:
                    {
                        setState(STATE_HIGHSCORE);
                        break;
                    }

                    //Instructions
                    case 2:
                    {
                        setState(STATE_INSTRUCTIONS);
                        break;
                    }
                    //Options
                    case 3:
                    {
                        setState(STATE_OPTIONS);
                        break;
                    }

                    //Quit
                    case 4:
                    {
                        //roll down the menu
                        setState(STATE_GAME);

                        //fade in
                        fadingIn = true;

                        //set the fade value to total
                        fadeTarget = 256;
                        exitRequested = true;
                        break;
                    }
                }

                break;
            }

            //when user requests to get back to main menu
            case STATE_HIGHSCORE:
            case STATE_INSTRUCTIONS:
            {
                setState(STATE_MAIN);

                break;
            }

            //options setup
            case STATE_OPTIONS:
            {
                switch (selectedItem)
                {
                    //sound settings
                    case 0:
                    {
                        if (GameScreen.soundEnabled)
                        {
                            GameScreen.soundEnabled = false;

                            HugoBDF.getSoundPlayer().stop();
                        }
                        else
                        {
                            GameScreen.soundEnabled = true;

                            HugoBDF.getSoundPlayer().play(3);
                        }

                        break;
                    }

                    case 1:
                    {
                        //cineva a apasat BACK
                        needsSaveSync = true;

                        setState(STATE_MAIN);

                        break;
                    }
                }

                break;
            }

            case STATE_PAUSE:
            {
                switch (selectedItem)
                {
                    case 0:
                    {
                        setState(STATE_GAME);

                        continueRequested = true;

                        break;
                    }

                    case 1:
                    {
                        setState(STATE_GAME);

                        backRequested = true;

                        break;
                    }
                }

                break;
            }
        }
    }

    public void enter()
    {
        //intro
        currentState = STATE_GAME;
        slideOffset = 0;

        //not requested
        playRequested = false;
        exitRequested = false;
        backRequested = false;
        continueRequested = false;

        //clear
        needsRedraw = true;
        menuHidden = false;

        HugoBDF.keyPressCount = 0;

        //get arrow used for scrolling
        introArrow = SpriteLoader.load("introArrow.kspr");
    }

    public void hide()
    {
    }

    public void setState(int newState)
    {
        if (newState != currentState)
        {
            if (newState == STATE_PAUSE)
            {
                continueRequested = false;
            }

            if (newState == STATE_NEW_HIGHSCORE)
            {
                //se initiaza highscore attr
                prevLetterCol = prevLetterRow = 0;

                letterCol = letterRow = 0;

                nameLength = 0;

                for (int i = 0; i < nameCapacity; ++i)
                {
                    nameChars[i] = '.';

                    nameBuffer.setCharAt(i, '\u0000');
                }
            }

            nextState = newState;
        }
    }

    public int update(boolean hasFocus)
    {
        visible = hasFocus;

        if (hasFocus)
        {
            frameCounter++;

            //only allow user interaction if nothing has been selected yet and the menu is not sliding
            if (currentState == nextState && !playRequested && !exitRequested && !menuHidden)
            {
                //user wants to select an item
                if (HugoBDF.isJustPressed(HugoBDF.keyIndexSoftLeft) || HugoBDF.isJustPressed(HugoBDF.keyIndexFire))
                {
                    //if in the middle of a message, return to previous state
                    if (currentState == STATE_MESSAGE)
                    {
                        setState(returnState);
                    }
                    else
                    {
                        selectItem();
                    }
                }

                if (HugoBDF.isJustPressed(HugoBDF.keyIndexSoftRight))
                {
                    //return from a message to the previous state
                    if (currentState == STATE_MESSAGE)
                    {
                        setState(returnState);
                    }
                    else if (currentState == STATE_MAIN)
                    {
                        setState(STATE_GAME);

                        fadingIn = true;

                        fadeTarget = 256;

                        exitRequested = true;
                    }
                    else
                    {
                        if (!GameScreen.paused)
                        {
                            //if the user is in the options menu, save the sound option
                            if (currentState == STATE_OPTIONS)
                            {
                                //cineva a apasat BACK
                                needsSaveSync = true;
                            }

                            //return to main menu unless we're entering a new highscore
                            if (currentState != STATE_NEW_HIGHSCORE)
                            {
                                setState(STATE_MAIN);
                            }
                        }
                        else
                        {
                            //the pause menu is slid out of the screen
                            setState(STATE_GAME);

                            continueRequested = true;
                        }
                    }
                }

                //current state is the instructions menu
                if (currentState == STATE_INSTRUCTIONS)
                {
                    //maximum scroll offset
                    int maxScrollOffset = instructionLineCount * HugoBDF.lineHeight - (layout[STATE_INSTRUCTIONS][HEIGHT] - (2 * HugoBDF.lineHeight));

                    if (HugoBDF.isHeld(HugoBDF.keyIndexDown))
                    {
                        scrollOffset += 4;
                    }

                    if (HugoBDF.isHeld(HugoBDF.keyIndexUp))
                    {
                        scrollOffset -= 4;
                    }

                    //down
                    if (scrollOffset >= maxScrollOffset)
                    {
                        canScrollDown = false;

                        scrollOffset = maxScrollOffset;
                    }
                    else
                    {
                        canScrollDown = true;
                    }

                    //up
                    if (scrollOffset <= 0)
                    {
                        scrollOffset = 0;

                        canScrollUp = false;
                    }
                    else
                    {
                        canScrollUp = true;
                    }
                }
                else if (currentState == STATE_HIGHSCORE)
                {
                    int maxScrollOffset = GameScreen.highscoreCount * ROW_HEIGHT - 40;

                    if (HugoBDF.isHeld(HugoBDF.keyIndexDown))
                    {
                        //down
                        scrollOffset += 4;
                    }

                    if (HugoBDF.isHeld(HugoBDF.keyIndexUp))
                    {
                        scrollOffset -= 4;
                    }

                    //up
                    if (scrollOffset <= 0)
                    {
                        scrollOffset = 0;

                        canScrollUp = false;
                    }
                    else
                    {
                        canScrollUp = true;
                    }

                    //down
                    if (scrollOffset >= maxScrollOffset)
                    {
                        scrollOffset = maxScrollOffset;

                        canScrollDown = false;
                    }
                    else
                    {
                        canScrollDown = true;
                    }
                }
                else if (currentState == STATE_NEW_HIGHSCORE)
                {
                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexDown))
                    {
                        //the last row holds fewer, wider items
                        if (letterRow == 2 && letterCol != 0)
                        {
                            if (letterCol < 3 && letterCol > 0)
                            {
                                letterCol = 1;
                            }
                            else if (letterCol < 6)
                            {
                                letterCol = 2;
                            }
                            else
                            {
                                letterCol = 3;
                            }
                        }

                        letterRow++;

                        if (letterRow > GRID_ROWS - 1)
                        {
                            letterRow = GRID_ROWS - 1;
                        }
                    }

                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexUp))
                    {
                        if (letterRow == 3)
                        {
                            //from the delete / end items back to the letter above them
                            if (letterCol == 2)
                            {
                                letterCol = 4;
                            }
                            else if (letterCol == 3)
                            {
                                letterCol = 6;
                            }
                        }

                        letterRow--;

                        if (letterRow < 0)
                        {
                            letterRow = 0;
                        }
                    }

                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexRight))
                    {
                        letterCol++;
                    }

                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexLeft))
                    {
                        letterCol--;
                    }

                    if (letterCol < 0)
                    {
                        letterCol = 0;
                    }

                    if (letterRow != GRID_ROWS - 1)
                    {
                        if (letterCol > GRID_COLUMNS - 1)
                        {
                            letterCol = GRID_COLUMNS - 1;
                        }
                    }
                    else if (letterCol > 3)
                    {
                        letterCol = 3;
                    }

                    //jump to the end item
                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexSoftRight))
                    {
                        letterRow = 3;
                        letterCol = 3;
                    }

                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexFire) ||
                            HugoBDF.isJustPressed(HugoBDF.keyIndexSoftLeft))
                    {
                        //user wants to end the name, then save the name
                        if (letterCol == 3 && letterRow == 3)
                        {
                            String asciiString = nameBuffer.toString();

                            if (nameLength != 0)
                            {
                                asciiString = asciiString.substring(0, nameLength);
                            }
                            else
                            {
                                //no name
                                asciiString = " ";
                            }

                            GameScreen.insertHighscore(asciiString);

                            needsSaveSync = true;

                            setState(STATE_HIGHSCORE);
                        }
                        else if (letterCol == 2 && letterRow == 3)
                        {
                            nameLength--;

                            if (nameLength < 0)
                            {
                                nameLength = 0;
                            }

                            //sterge ultimul caracter
                            nameBuffer.setCharAt(nameLength, '\u0000');
                        }
                        else
                        {
                            if (nameLength >= nameCapacity)
                            {
                                nameLength = nameCapacity - 1;
                            }

                            char letter = (char) ('A' + letterCol + (letterRow * GRID_COLUMNS));

                            nameChars[nameLength] = letter;

                            nameBuffer.setCharAt(nameLength, letter);

                            nameLength++;
                        }
                    }
                }
                else
                {
                    //se muta cursorul
                    //down
                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexDown))
                    {
                        selectedItem++;

                        if (selectedItem >= layout[currentState][MAX_SELECTION])
                        {
                            selectedItem = layout[currentState][MAX_SELECTION] - 1;
                        }
                    }

                    //up
                    if (HugoBDF.isJustPressed(HugoBDF.keyIndexUp))
                    {
                        selectedItem--;

                        if (selectedItem < 0)
                        {
                            selectedItem = 0;
                        }
                    }
                }
            }

            if (needsRedraw && continueRequested)
            {
                GameScreen.paused = false;
            }

            if (playRequested && needsRedraw)
            {
                return GameScreen.screenStatePlay;
            }

            //Full Quit
            else if (exitRequested && needsRedraw && fadeLevel == 256)
            {
                return GameScreen.screenStateExit;
            }

            else if (backRequested && needsRedraw)
            {
                GameScreen.paused = false;

                return GameScreen.screenStateMenu;
            }

            updateSlide();

            //fade effects
            if (fadingIn)
            {
                if (fadeLevel < fadeTarget)
                {
                    fadeLevel += FADE_STEP;

                    if (fadeLevel >= fadeTarget)
                    {
                        fadeLevel = fadeTarget;
                    }
                }
                else if (fadeLevel > fadeTarget)
                {
                    fadeLevel -= FADE_STEP;

                    if (fadeLevel < 0)
                    {
                        fadeLevel = 0;
                    }
                }
            }

            return HugoBDF.getGameScreen().getState();
        }

        updateSlide();

        return 0;
    }

    public void paint(Graphics g)
    {
        if (g != null)
        {
            int borderY1,
                    borderY2,
                    borderX1,
                    borderX2;

            if (slideOffset > 0 && visible)
            {
                borderY1 = panelTop;
                borderY2 = panelBottom;
                borderX1 = panelLeft;
                borderX2 = panelRight;

                if (currentState != STATE_NEW_HIGHSCORE)
                {
                    //fill the inside of the layer with the menu color
                    int[] xpoints = new int[]{borderX1 - 1, borderX2, borderX2, borderX1 - 1};

                    int[] ypoints = new int[]{borderY1 - 1, borderY1 - 1, borderY2 + 1, borderY2 + 1};

                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

                    if (directGraphics != null)
                    {
                        //semi-transparent fill
                        directGraphics.fillPolygon(xpoints, 0, ypoints, 0, 4, 0xE05E7A99);
                    }

                    g.setColor(0);

                    g.drawRect(borderX1, borderY1, borderX2 - borderX1 - 1, borderY2 - borderY1 - 1);
                }
                else
                {
                    //redraw only while sliding
                    if (slideOffset != lastDrawnSlide)
                    {
                        g.setColor(0x5E7A99);

                        g.fillRect(borderX1 - 1, borderY1 - 1, borderX2 - borderX1 + 2, borderY2 - borderY1 + 2);

                        g.setColor(0);

                        g.drawRect(borderX1, borderY1, borderX2 - borderX1 - 1, borderY2 - borderY1 - 1);
                    }
                }

                //start drawning content
                g.setClip(borderX1 + 1, borderY1 + 1, borderX2 - borderX1 - 2, borderY2 - borderY1 - 2);

                paintContent(g);

                //restore graphics
                g.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);

                lastDrawnSlide = slideOffset;

                needsRedraw = false;
            }
            else
            {
                needsRedraw = true;
            }

            //fade effects
            if (fadeLevel > 0)
            {
                //fadeLevel:from top to bottom
                int y = (HugoBDF.screenHeight * fadeLevel) >> 8;

                //white
                g.setColor(0xFFFFFF);

                g.fillRect(0, 0, HugoBDF.screenWidth, y);
            }
        }
    }

    public void paintContent(Graphics g)
    {
        Font regular = HugoBDF.getFont(Font.STYLE_PLAIN),
                bold = HugoBDF.getFont(Font.STYLE_BOLD);

        int y = 0, rowShift = 11;

        switch (currentState)
        {
            case STATE_MAIN:
            {
                y = 4;

                //play
                drawItem(g, regular, bold, playLabel, y, true, 0);

                y += rowShift;

                //highscore
                drawItem(g, regular, bold, highscoreLabel, y, true, 1);

                y += rowShift;

                //instructions
                drawItem(g, regular, bold, instructionsLabel, y, true, 2);

                y += rowShift;

                //options
                drawItem(g, regular, bold, optionsLabel, y, true, 3);

                y += rowShift;

                //exit
                drawItem(g, regular, bold, exitLabel, y, true, 4);

                break;
            }

            //HighScoreMenu
            // selected item -1==niciunu!
            case STATE_HIGHSCORE:
            {
                int memoryy,
                        xPos,
                        lowerY, upperY,
                        initialY,
                        finalY,
                        i;

                y = 5;
                //highscore title
                g.setColor(0xFFFFFF);

                drawItem(g, regular, bold, highscoreLabel, y, true, -1);

                y += rowShift;

                initialY = y;

                y += layout[currentState][ALIGN];

                lowerY = y - 2;

                upperY = panelTop;

                if (upperY > lowerY)
                {
                    lowerY = upperY;
                }

                //set a clip to scroll names and values
                g.setClip(panelLeft + 2, lowerY + 2, panelRight - panelLeft - 4, panelBottom - lowerY - 4);

                g.setFont(regular);

                y -= scrollOffset % ROW_HEIGHT;

                i = scrollOffset / ROW_HEIGHT;

                finalY = i + (((layout[currentState][HEIGHT] - initialY) / ROW_HEIGHT) + 2);

                if (finalY > GameScreen.highscoreCount)
                {
                    finalY = GameScreen.highscoreCount;
                }

                g.setColor(HugoBDF.backgroundColor);

                //draw each highscore: name on one line, score right aligned below it
                for (; i < finalY; ++i)
                {
                    if (HugoBDF.getGameScreen().highscoreNames[i] != null)
                    {
                        String value = "" + HugoBDF.getGameScreen().highscoreScores[i];

                        int valueWidth = regular.stringWidth(value);

                        g.drawString((i + 1) + ". " + HugoBDF.getGameScreen().highscoreNames[i], panelLeft + 12, y, Graphics.LEFT | Graphics.TOP);

                        g.drawString(value, (panelRight - (valueWidth + 12)), y + HugoBDF.lineHeight, Graphics.LEFT | Graphics.TOP);
                    }

                    y += ROW_HEIGHT;
                }
                //restore graphics
                g.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);

                if (slideOffset == 256)
                {
                    if (introArrow != null)
                    {
                        xPos = panelRight - ((5 * introArrow.width) >> 1);

                        lowerY = panelBottom - (introArrow.height >> 1);

                        if (canScrollUp)
                        {
                            memoryy = lowerY - ((frameCounter & 4) >> 2);

                            introArrow.setPosition(xPos, memoryy);

                            introArrow.setTransform(1);

                            introArrow.paint(g);
                        }

                        if (canScrollDown)
                        {
                            memoryy = lowerY + ((frameCounter & 4) >> 2);

                            introArrow.setPosition(xPos + introArrow.width, memoryy);

                            introArrow.setTransform(0);

                            introArrow.paint(g);
                        }
                    }
                }

                g.setClip(panelLeft + 1, panelTop + 1, panelRight - panelLeft - 2, panelBottom - panelTop - 2);

                break;
            }

            case STATE_INSTRUCTIONS:
            {
                int memoryy,
                        xPos,
                        lowerY, upperY,
                        initialY,
                        finalY,
                        i;
                y = 5;

                drawItem(g, regular, bold, instructionsLabel, y, true, -1);

                y += rowShift;

                initialY = y;

                y += layout[currentState][ALIGN];

                lowerY = y - 2;

                upperY = panelTop;

                if (upperY > lowerY)
                {
                    lowerY = upperY;
                }

                //set a clip to scroll the lines
                g.setClip(panelLeft + 2, lowerY + 2, panelRight - panelLeft - 4, panelBottom - lowerY - 4);

                g.setFont(regular);

                //adjust scrolling positions so they fit in clip
                y -= scrollOffset % HugoBDF.lineHeight;

                i = scrollOffset / HugoBDF.lineHeight;

                finalY = i + (((layout[currentState][HEIGHT] - initialY)
                               / HugoBDF.lineHeight) + 2);

                if (finalY > instructionLineCount)
                {
                    finalY = instructionLineCount;
                }

                g.setColor(HugoBDF.backgroundColor);

                for (; i < finalY; ++i)
                {
                    if (instructionLines[i] != null)
                    {
                        g.drawString(instructionLines[i], (HugoBDF.screenWidth
                                                           - instructionLineWidths[i]) >> 1, y, Graphics.LEFT | Graphics.TOP);
                    }

                    y += rowShift;
                }

                //restore graphics
                g.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);

                //scroll arrows
                if (slideOffset == 256)
                {
                    if (introArrow != null)
                    {
                        xPos = panelRight - ((5 * introArrow.width) >> 1);

                        lowerY = panelBottom - (introArrow.height >> 1);

                        if (canScrollUp)
                        {
                            memoryy = lowerY - ((frameCounter & 4) >> 2);

                            introArrow.setPosition(xPos, memoryy);

                            introArrow.setTransform(1);

                            introArrow.paint(g);
                        }

                        if (canScrollDown)
                        {
                            memoryy = lowerY + ((frameCounter & 4) >> 2);

                            introArrow.setPosition(xPos + introArrow.width, memoryy);

                            introArrow.setTransform(0);

                            introArrow.paint(g);
                        }
                    }
                }

                g.setClip(panelLeft + 1, panelTop + 1, panelRight - panelLeft - 2, panelBottom - panelTop - 2);

                break;
            }

            case STATE_OPTIONS:
            {
                y = 5;

                //options title
                drawItem(g, bold, bold, optionsLabel, y, true, -1);

                y += rowShift + 7;

                if (GameScreen.soundEnabled)
                {
                    drawItem(g, regular, bold, soundsOnLabel, y, true, 0);
                }
                else
                {
                    drawItem(g, regular, bold, soundsOffLabel, y, true, 0);
                }

                y += rowShift;

                drawItem(g, regular, bold, backLabel, y, true, 1);

                break;
            }

            case STATE_PAUSE:
            {
                y = 5;

                drawItem(g, bold, bold, pauseTitle, y, true, -1);

                y += rowShift + 7;

                drawItem(g, regular, bold, continueLabel, y, true, 0);

                y += rowShift;

                drawItem(g, regular, bold, exitLabel, y, true, 1);

                break;
            }

            case STATE_NEW_HIGHSCORE:
            {
                char letter = 'A';

                int i, j, xPos, xRef,
                        lowerY;
                y = 2;

                int textWidth;

                drawItem(g, bold, bold, newHighscoreTitle, y, true, -1);

                y += rowShift + 1;

                xPos = ((HugoBDF.screenWidth - layout[currentState][WIDTH]) >> 1)
                        + ((layout[currentState][WIDTH] - 63 - 8) >> 1);

                xRef = y + layout[currentState][ALIGN];

                g.setFont(bold);

                //while the panel is not sliding only the previous and the current letter are redrawn
                if (!letterRedrawNeeded && slideOffset == lastDrawnSlide)
                {
                    outer:
                    for (i = 0; i < GRID_ROWS; ++i)
                    {
                        for (j = 0; j < GRID_COLUMNS; ++j)
                        {
                            if (j == prevLetterCol && i == prevLetterRow)
                            {
                                //redraw the previously selected letter in the normal color
                                g.setColor(HugoBDF.backgroundColor);

                                g.drawChar(letter, xPos + j * GRID_CELL, xRef + i * GRID_CELL, Graphics.LEFT | Graphics.TOP);
                            }

                            if (j == letterCol && i == letterRow)
                            {
                                //draw the selected letter highlighted
                                g.setColor(HugoBDF.pulseColor);

                                g.drawChar(letter, xPos + j * GRID_CELL, xRef + i * GRID_CELL, Graphics.LEFT | Graphics.TOP);
                            }

                            letter++;

                            if (letter > 'Z')
                            {
                                break outer;
                            }
                        }
                    }
                }
                else
                {
                    letterRedrawNeeded = false;

                    for (i = 0; i < GRID_ROWS; ++i)
                    {
                        for (j = 0; j < GRID_COLUMNS; ++j)
                        {
                            if (j == letterCol && i == letterRow)
                            {
                                g.setColor(HugoBDF.pulseColor);
                            }
                            else
                            {
                                g.setColor(HugoBDF.backgroundColor);
                            }

                            g.drawChar(letter, xPos + j * GRID_CELL, xRef + i * GRID_CELL, Graphics.LEFT | Graphics.TOP);

                            letter++;

                            if (letter > 'Z')
                            {
                                break;
                            }
                        }
                    }
                }

                //now set the current letter cursor as the previous in prep. for the next call
                prevLetterCol = letterCol;

                prevLetterRow = letterRow;

                //draw the backspace
                if (letterCol == 2 && letterRow == 3)
                {
                    g.setColor(HugoBDF.pulseColor);
                }
                else
                {
                    g.setColor(HugoBDF.backgroundColor);
                }

                g.drawString(deleteLabel, xPos + 18 + 9, xRef + 27, Graphics.LEFT | Graphics.TOP);

                if (letterCol == 3 && letterRow == 3)
                {
                    g.setColor(HugoBDF.pulseColor);
                }
                else
                {
                    g.setColor(HugoBDF.backgroundColor);
                }

                g.drawString(endLabel, xPos + 18 + 34, xRef + 27, Graphics.LEFT | Graphics.TOP);

                //now the name
                String name = nameBuffer.toString().substring(0, nameLength);

                String quotedName = '"' + name + '"';

                //draw the name
                textWidth = bold.stringWidth(quotedName);

                g.setFont(bold);

                xPos = (HugoBDF.screenWidth - textWidth) >> 1;

                xRef += (GRID_ROWS * GRID_CELL) + 2;

                //background behind the name
                g.setColor(0x5E7A99);

                g.fillRect(xPos, xRef, textWidth, 10);

                g.setColor(0xFFFFFF);

                g.drawString(quotedName, xPos, xRef, Graphics.LEFT | Graphics.TOP);

                break;
            }

            case STATE_MESSAGE:
            {
                y = 5;

                if (!hasMessageBody)
                {
                    y += rowShift >> 1;
                }

                drawItem(g, bold, bold, messageTitle, y, true, -1);

                if (hasMessageBody)
                {
                    y += rowShift;

                    drawItem(g, bold, bold, messageBody, y, true, -1);
                }

                break;
            }
        }
    }

    //draws a centered menu line; itemIndex -1 is a title
    public void drawItem(Graphics g, Font normalFont, Font boldFont, String label, int y, boolean center, int itemIndex)
    {
        y += layout[currentState][ALIGN];

        int x = 0;

        g.setFont(normalFont);

        int textWidth = normalFont.stringWidth(label);

        x = (HugoBDF.screenWidth - textWidth) >> 1;

        if (itemIndex == -1)
        {
            g.setColor(0xFFFFFF);
        }
        else if (selectedItem == itemIndex)
        {
            g.setColor(HugoBDF.pulseColor);
        }
        else
        {
            g.setColor(HugoBDF.backgroundColor);
        }

        g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void showMessage(String message, String additionalMessage, int returnToState)
    {
        messageTitle = message;

        messageBody = additionalMessage;

        if (messageBody.length() > 0)
        {
            hasMessageBody = true;
        }
        else
        {
            hasMessageBody = false;
        }

        returnState = returnToState;

        setState(STATE_MESSAGE);
    }

    //counts the lines the text is wrapped into; 0 if a word does not fit
    public int countLines(String str, Font fontType, int maxWidth)
    {
        int numLines = 0;

        if (str != null && fontType != null)
        {
            int backstepIndex = 0,
                    baseStepIndex = 0;

            for (int i = 0; i < str.length(); ++i)
            {
                if (str.charAt(i) == '\n')
                {
                    if (i != baseStepIndex && i - 1 != baseStepIndex)
                    {
                        ++numLines;
                    }

                    if (i != str.length() - 1)
                    {
                        baseStepIndex = backstepIndex = i + 1;
                    }
                }

                if (str.charAt(i) != ' ')
                {
                    continue;
                }

                if (i == baseStepIndex)
                {
                    continue;
                }

                if (fontType.stringWidth(str.substring(baseStepIndex, i)) < maxWidth)
                {
                    backstepIndex = i;
                }
                else if (backstepIndex == baseStepIndex)
                {
                    return 0;
                }
                else
                {
                    baseStepIndex = backstepIndex + 1;
                    ++numLines;

                    backstepIndex = i;

                    if (fontType.stringWidth(str.substring(baseStepIndex, i)) > maxWidth)
                    {
                        return 0;
                    }
                }
            }

            if (baseStepIndex != str.length())
            {
                if (fontType.stringWidth(str.substring(baseStepIndex, str.length())) > maxWidth)
                {
                    ++numLines;
                }

                ++numLines;
            }
        }

        return numLines;
    }

    //wraps the text into outStrings and their widths into outWidths; returns the number of lines
    public int splitLines(String inputString, String[] outStrings, int[] outWidths, Font fontType, int maxWidth)
    {
        int i,
                j,
                basestepIndex = 0,
                selfBack = 0,
                selfBaseStep = 0,
                y = 0;

        if (inputString != null && fontType != null && outStrings != null && outWidths != null)
        {
            for (i = 0; i < inputString.length(); ++i)
            {
                if (inputString.charAt(i) == '\n')
                {
                    j = i;

                    if (j != basestepIndex && j - 1 != basestepIndex)
                    {
                        outStrings[y] = inputString.substring(basestepIndex, j - 1);

                        outWidths[y] = fontType.stringWidth(outStrings[y]);

                        ++y;
                    }

                    if (j != inputString.length() - 1)
                    {
                        basestepIndex = selfBack = j + 1;
                    }
                }

                if (inputString.charAt(i) != ' ')
                {
                    continue;
                }

                if (i == basestepIndex)
                {
                    continue;
                }

                if (fontType.stringWidth(inputString.substring(basestepIndex, i)) < maxWidth)
                {
                    selfBack = i;
                }
                else if (selfBack == basestepIndex)
                {
                    return 0;
                }
                else
                {
                    outStrings[y] = inputString.substring(basestepIndex, selfBack);

                    outWidths[y] = fontType.stringWidth(outStrings[y]);

                    selfBaseStep = basestepIndex = selfBack + 1;
                    ++y;

                    selfBack = i;

                    if (fontType.stringWidth(inputString.substring(selfBaseStep, i)) > maxWidth)
                    {
                        return 0;
                    }
                }
            }

            if (basestepIndex != inputString.length())
            {
                if (fontType.stringWidth(inputString.substring(basestepIndex, inputString.length())) > maxWidth)
                {
                    outStrings[y] = inputString.substring(basestepIndex, selfBack);

                    outWidths[y] = fontType.stringWidth(outStrings[y]);

                    basestepIndex = selfBack + 1;
                    ++y;
                }

                outStrings[y] = inputString.substring(basestepIndex, inputString.length());

                outWidths[y] = fontType.stringWidth(outStrings[y++]);
            }
        }

        return y;
    }
}
