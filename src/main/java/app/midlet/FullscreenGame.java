package app.midlet;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FullscreenGame extends GAMECANVAS implements Runnable {
    private int fontHeight;
    private int cjkCharWidth;
    private int selectedIndex;
    private final int cellSize;
    private final int[][][] seqTable;
    private final int[] walkDown;
    private final int[] walkLeft;
    private final int[] walkRight;
    private final int[] walkUp;
    private final int[] standDown;
    private final int[] standLeft;
    private final int[] standRight;
    private final int[] standUp;
    private final int[][] walkSeqs;
    private final int[][] standSeqs;
    private final int listWidth;
    private int choiceBase;
    private final int menuKindList;
    private final int menuKindPick;
    private final int menuKindGrid;
    private final int menuKindText;
    private final int menuKindRecord;
    private final int menuKindLoad;
    private final int menuKindAsk;
    private final String[] softKeyLabels;
    private final int gridWidth;
    private final int gridHeight;
    private final int borderWidth;
    private final int baseWidth;
    private final int padding;
    private final int tileCount;
    private final int maxFlags;
    private final int dirCount;
    private final int pixelBufferSize;
    private final int blockRows;
    private final int paletteSize;
    private final int boxSize;
    private final int saveBufferSize;
    private final int itemSlots;
    private final int bigBufferSize;
    private final int flagCount;
    private final int charsPerPage;
    private final int stateSlots;
    private final int listCapacity;
    private int menuColumns;
    private int visibleRows;
    private int visibleRowsCompact;
    private int rowHeight;
    private Image splashLogo;
    private Image mobLogo;
    private final int keyZero;
    private final int keyOne;
    private final int keyTwo;
    private final int keyThree;
    private final int keyFour;
    private final int keyFive;
    private final int keySix;
    private final int keySeven;
    private final int keyEight;
    private final int keyNine;
    private final int keyLimit;
    private final int keyMenuCode;
    private final int keySelectCode;
    private final int keySoftCode;
    private final int keyUpCode;
    private final int keyDownCode;
    private final int keyLeftCode;
    private final int keyRightCode;
    private final int keyStar;
    private final int keyHash;
    private final int menuTop;
    private final int stripHeight;
    private final int topOffset;
    private final int margin;
    private final int lineSpacing;
    private final int screenHeight;
    private final int screenWidth;
    private Image spLogo;
    private boolean itemPending;
    private boolean finished;
    private boolean running;
    public boolean keyReleased;
    private boolean soundEnabled;
    private boolean portraitEmpty;
    private Image bgUpImage;
    private Image bgDownImage;
    private Image treeImage;
    private int panelHeight;
    private int linesPerPage;
    private int scrollOffset;
    private int panelWidth;
    private int panelX;
    private int panelY;
    private Font font;
    private Graphics graphics;
    private int moveLock;
    private byte[] scriptBytes;
    private int lastPickIndex;
    private char[] scriptChars;
    private Image[] tileImages;
    private int stepCounter;
    private int longTextIndex;
    private int screenState;
    private int[] stateStack;
    private int stateStackTop;
    private int frameCounter;
    private int portraitIndex;
    private Image itemIcon;
    private byte[] spriteSheet;
    private byte[] portraitData;
    private int spriteDataLength;
    private int[] spriteInfo;
    private int[] portraitInfo;
    private int itemIconId;
    private Image itemPortrait;
    private int pendingKey;
    private int leftSoftKey;
    private int overlayMode;
    private int noticeTextIndex;
    private int noticeTimer;
    private int charTableSize;
    private int charTableOffset;
    private long playTimeMillis;
    private Player midiPlayer;
    private int collectedCount;
    private int keyAction;
    private int registerValue;
    private int rightSoftKey;
    private Random random;
    private int[] lineStarts;
    private int[] lineLengths;
    private int scriptPos;
    private int[] valueStack;
    private int valueStackTop;
    private Image menuIconSheet;
    private int lineCount;
    private int spawnCounter;
    boolean redrawPending;
    private int bgScroll;
    private int cursor;
    private int[] rowPointers;
    private int menuHeight;
    private int portraitBase;
    private int[] rowTextOffsets;
    private int menuStackDepth;
    private int firstVisibleRow;
    private int menuData;
    private int[] menuStack;
    private int rowFlags;
    private int menuKind;
    private int menuPixelWidth;
    private int menuX;
    private int menuY;
    private int menuRowCount;
    private int visibleRowCount;
    private long lastFrameMillis;
    private int wallOffsetX;
    private int wallOffsetY;
    private InputStream midiStream;
    private int introLimit;
    private boolean initialized;
    private int[] spriteOrder;
    private int[] spriteSizes;
    private int[][] animTable;
    private byte[] mapTiles;
    private byte[] mapOverlayTiles;
    private byte[] tileFlags;
    private int mapHeight;
    private int overlayHeight;
    private Image[] mapTileImages;
    private int[] palette;
    private int mapWidth;
    private int overlayWidth;
    private int cameraX;
    private int cameraY;
    private int[] spriteAccY;
    private int[] spriteValue;
    private int spriteCount;
    private int[] spriteFrame;
    private int[] spriteDir;
    private int[] spriteHeight;
    private int[] animIndex;
    private int[][] animSeqs;
    private int[] spriteDepth;
    private short[] spriteIds;
    private int[] spriteVelX;
    private int[][] spriteFrameSets;
    private int[] spritePalette;
    private int[] itemPalette;
    private int[] spriteVelY;
    private int[] spriteCmdPos;
    private int[][] spriteCmds;
    private int[] spriteFlags;
    private int[] spriteAccX;
    private boolean[] spriteVisible;
    private int[] spriteWidth;
    private int[] spriteX;
    private int[] spriteY;
    private final String[] midiPaths;
    private Image[] snowImages;
    private int[] snowX;
    private int[] snowY;
    private byte[] snowType;
    private Image[] numberImages;
    private Image titleImage;
    private Image cloudImage;
    private Image wzBodyImage;
    private Image extraImage;
    private Image wjpImage;

    FullscreenGame() {
        super(false);
        lineSpacing = 24;
        cellSize = 8;
        listWidth = 80;
        margin = 6;
        gridWidth = 8;
        gridHeight = 8;
        screenWidth = 240;
        screenHeight = 296;
        random = new Random();
        stateStack = new int[16];
        softKeyLabels = new String[]{"", "\u786e\u5b9a", "\u53d6\u6d88", "\u83dc\u5355", "\u8fd4\u56de", "\u4ea4\u8c08", "\u8fd4\u56de", "\u7ee7\u7eed"};
        stripHeight = 104;
        topOffset = 20;
        visibleRows = 6;
        visibleRowsCompact = 4;
        rowHeight = 16;
        menuStack = new int[32];
        standUp = new int[]{1};
        standDown = new int[]{0};
        standLeft = new int[]{2};
        standRight = new int[]{3};
        walkDown = new int[]{0, 4, 0, 5};
        walkUp = new int[]{1, 6, 1, 7};
        walkRight = new int[]{3, 10, 3, 11};
        walkLeft = new int[]{2, 8, 2, 9};
        standSeqs = new int[][]{standUp, standDown, standLeft, standRight};
        walkSeqs = new int[][]{walkUp, walkDown, walkLeft, walkRight};
        seqTable = new int[][][]{standSeqs, walkSeqs};
        midiPaths = new String[]{"/0.mid", "/1.mid", "/2.mid", "/3.mid"};
        menuKindText = 1;
        menuKindList = 2;
        menuKindPick = 3;
        menuKindGrid = 4;
        menuKindLoad = 5;
        menuKindAsk = 6;
        menuKindRecord = 7;
        borderWidth = 2;
        baseWidth = 64;
        padding = 4;
        tileCount = 32;
        maxFlags = 512;
        dirCount = 2;
        pixelBufferSize = 1024;
        blockRows = 4;
        paletteSize = 256;
        boxSize = 32;
        saveBufferSize = 2048;
        itemSlots = 64;
        bigBufferSize = 4096;
        flagCount = 512;
        charsPerPage = 256;
        stateSlots = 512;
        listCapacity = 32;
        keyZero = 48;
        keyOne = 49;
        keyTwo = 50;
        keyThree = 51;
        keyFour = 52;
        keyFive = 53;
        keySix = 54;
        keySeven = 55;
        keyEight = 56;
        keyNine = 57;
        menuTop = 20;
        keyLimit = 23;
        keyHash = 35;
        keyStar = 42;
        keyMenuCode = -10;
        keyUpCode = -1;
        keyDownCode = -2;
        keyLeftCode = -3;
        keyRightCode = -4;
        keySelectCode = -6;
        keySoftCode = -7;
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        this.graphics.translate(0, 24);
    }

    private void initGame() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.fontHeight = this.font.getHeight() - 2;
        this.cjkCharWidth = this.font.charWidth('\u5462');
        this.visibleRows = 284 / this.fontHeight;
        this.visibleRowsCompact = (288 - 2 * this.fontHeight - 12) / this.fontHeight;
        this.rowHeight = this.fontHeight;
        this.menuColumns = this.screenWidth / this.cjkCharWidth;
        this.graphics.setFont(this.font);
        this.soundEnabled = true;
        this.palette = new int[this.paletteSize];
        this.lineStarts = new int[128];
        this.lineLengths = new int[128];
        this.running = true;
        this.valueStack = new int[64];
        this.rowTextOffsets = new int[this.listCapacity];
        this.rowPointers = new int[this.listCapacity];
        this.mapTiles = new byte[1600];
        this.mapOverlayTiles = new byte[1600];
        this.tileFlags = new byte[128];
        try {
            this.menuIconSheet = Image.createImage("/i.png");
            this.loadScript();
            this.drawLoading(20);
            this.loadAnimTable();
            this.loadPalette(0, 0);
            this.drawLoading(40);
            this.loadImages();
            this.drawLoading(70);
            this.loadSpritesAndPortraits();
            this.drawLoading(100);
        } catch (Exception e) {
        }

        this.initSprites();
    }

    // Splits text into lines that fit maxWidth; code 1 also pads to the next page of linesPerPage lines.
    private final void layoutText(char[] text, int start, int length, int maxWidth) {
        this.lineCount = 1;
        int lineWidth = 0;
        int lineChars = 0;
        this.lineStarts[0] = start;
        int index = 0;
        while (index < length) {
            char ch = text[start + index];
            if(ch == '\n' || ch == '\1') {
                this.lineLengths[this.lineCount - 1] = lineChars;
                this.lineStarts[this.lineCount] = start + index + 1;
                ++this.lineCount;
                if(ch == '\1') {
                    int remainder = (this.lineCount - 1) % this.linesPerPage;
                    if(remainder != 0) {
                        int pad = 0;
                        while(pad < this.linesPerPage - remainder) {
                            this.lineLengths[this.lineCount - 1] = 0;
                            this.lineStarts[this.lineCount] = start + index + 1;
                            ++this.lineCount;
                            ++pad;
                        }
                    }
                }

                lineChars = 0;
                lineWidth = 0;
            } else if(ch == '\6') {
                ++index;
                lineChars += 2;
            } else if(ch >= 0 && ch < 32) {
                ++lineChars;
            } else {
                int width;
                if(ch > 255) {
                    width = this.cjkCharWidth;
                } else if(ch == 32) {
                    width = 4;
                } else {
                    width = 8;
                }

                if(lineWidth + width > maxWidth) {
                    lineWidth = width;
                    this.lineLengths[this.lineCount - 1] = lineChars;
                    this.lineStarts[this.lineCount] = start + index;
                    ++this.lineCount;
                    lineChars = 1;
                } else {
                    lineWidth += width;
                    ++lineChars;
                }
            }

            ++index;
        }

        this.lineLengths[this.lineCount - 1] = lineChars;
    }

    private boolean isBitSet(int base, int bit) {
        if(base == 0) {
            return true;
        } else {
            return (this.scriptChars[base + (bit >> 4)] & 1 << (bit & 15)) != 0;
        }
    }

    private final void clearBlock(int base) {
        char count = this.scriptChars[base];
        ++base;
        for(int row = 0; row < count; ++row) {
            int entry = base + (row << 1);
            int offset = this.scriptChars[entry];
            char size = this.scriptChars[entry + 1];
            for(int k = 0; k < size; ++k) {
                this.scriptChars[offset + k] = '\u0000';
            }
        }
    }

    private final void drawPanel() {
        this.graphics.setClip(this.panelX, this.panelY - 25, this.panelWidth, this.panelHeight);
        this.graphics.setColor(0xFF6A4C18);
        this.graphics.fillRect(this.panelX, this.panelY - 25, this.panelWidth, this.panelHeight);
        this.drawFrame(this.panelX, this.panelY - 25, this.panelWidth, this.panelHeight);
        this.graphics.setColor(-1);
        this.drawTextLines(this.panelX + 4, this.panelY - 22, this.panelWidth - 8, this.panelHeight - 8, this.scriptChars, this.fontHeight, this.scrollOffset);
    }

    // Pages the dialog forward on a confirm key and closes it after the last page.
    private final void pageDialog() {
        if(this.keyAction >= 5 && this.keyAction <= 7) {
            if(this.scrollOffset + this.linesPerPage < this.lineCount) {
                this.scrollOffset += this.linesPerPage;
                if(this.scrollOffset > this.lineCount + this.linesPerPage) {
                    this.scrollOffset = this.lineCount - this.linesPerPage;
                }
            } else {
                this.popState();
            }
        }
    }

    private final void drawSoftKeys() {
        int barHeight = 24;
        int textY = barHeight - 2;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, this.screenHeight - barHeight, this.screenWidth, barHeight);
        this.graphics.setColor(100, 200, 200);
        this.graphics.drawString(this.softKeyLabels[this.leftSoftKey], 3, this.screenHeight - textY, 0);
        this.graphics.setColor(100, 200, 200);
        this.graphics.drawString(this.softKeyLabels[this.rightSoftKey], 204, this.screenHeight - textY, 0);
    }

    private final void drawCorner(int x, int y, int frame) {
        this.graphics.drawRegion(this.tileImages[0], 0, 0, 4, 4, frame, x, y, 0);
    }

    private final void drawFrame(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
        int cols = width - 1 >> 3;
        int rows = height - 1 >> 3;
        int px = x + 4;
        int py = y + 4;

        int col;
        int row;
        for(col = 0; col < cols; ++col) {
            this.drawHorizontalEdge(px, y, 0);
            this.drawHorizontalEdge(px, y + height - 4, 1);
            px += 8;
        }

        for(row = 0; row < rows; ++row) {
            this.drawVerticalEdge(x, py, 0);
            this.drawVerticalEdge(x + width - 4, py, 2);
            py += 8;
        }

        this.drawCorner(x, y, 0);
        this.drawCorner(x + width - 4, y, 2);
        this.drawCorner(x, y + height - 4, 1);
        this.drawCorner(x + width - 4, y + height - 4, 3);
    }

    private final void drawHorizontalEdge(int x, int y, int frame) {
        this.graphics.drawRegion(this.tileImages[2], 0, 0, 8, 4, frame, x, y, 0);
    }

    private final void drawVerticalEdge(int x, int y, int frame) {
        this.graphics.drawRegion(this.tileImages[1], 0, 0, 4, 8, frame, x, y, 0);
    }

    private final void drawCounter() {
        int color = this.graphics.getColor();
        this.graphics.setColor(0xFF0000);

        for(int i = 0; i < this.collectedCount; ++i) {
            this.graphics.fillRect(4 + (i << 3), 2, 6, 6);
        }

        this.graphics.setColor(color);
    }

    private final Image buildPortrait(int index) {
        if(index < 0) {
            return null;
        } else {
            int[] pixels = new int[this.pixelBufferSize];

            for(int p = 0; p < pixels.length; ++p) {
                pixels[p] = 0xFF604010;
            }

            int entry = index * 4;
            int paletteBase = this.portraitInfo[entry + 0];
            int dataStart = this.portraitInfo[entry + 3];
            int iconWidth = this.portraitInfo[entry + 1];
            int iconHeight = this.portraitInfo[entry + 2];
            int bytesPerRow = iconWidth >> 1;
            int originX = this.boxSize - iconWidth >> 1;
            int originY = this.boxSize - iconHeight >> 1;

            for(int row = 0; row < iconHeight; ++row) {
                int pixel = (originY + row << 5) + originX;

                for(int col = 0; col < bytesPerRow; ++col) {
                    byte b = this.portraitData[dataStart + row * bytesPerRow + col];
                    int lo = b & 15;
                    if(lo != 0) {
                        pixels[pixel] = this.itemPalette[paletteBase + lo];
                    }

                    int hi = b >> 4 & 15;
                    if(hi != 0) {
                        pixels[pixel + 1] = this.itemPalette[paletteBase + hi];
                    }

                    pixel += 2;
                }
            }

            return Image.createRGBImage(pixels, this.boxSize, this.boxSize, true);
        }
    }

    private final void drawMenu() {
        int end = this.firstVisibleRow + this.visibleRowCount;
        int visibleEnd = end > this.menuRowCount ? this.menuRowCount : end;
        this.graphics.setColor(0xFF6A4C18);
        this.graphics.fillRect(this.menuX, this.menuY, this.menuPixelWidth, this.menuHeight);
        this.drawFrame(this.menuX, this.menuY, this.menuPixelWidth, this.menuHeight);
        int rowY = this.menuY + 4;
        if(this.menuRowCount == 0) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawString("\uff08\u6ca1\u6709\u9879\u76ee\uff09", this.menuX + 6, rowY + 2, 0);
        } else {
            for(int row = this.firstVisibleRow; row < visibleEnd; ++row) {
                if(row == this.cursor) {
                    this.graphics.setColor(0xDEAE42);
                    this.graphics.fillRect(this.menuX + 6, rowY + 1, this.menuPixelWidth - 12, this.fontHeight + 1);
                    this.graphics.setColor(0);
                } else {
                    this.graphics.setColor(0xFFFFFF);
                }

                if(this.menuKind == this.menuKindAsk) {
                    this.graphics.drawString((new StringBuffer().append(row)).append(".").toString(), this.menuX + 8, rowY + 2, 0);
                    if(this.rowTextOffsets[row] != 0) {
                        this.drawText(this.menuX + 24, rowY + 2, this.rowTextOffsets[row]);
                    }
                } else if(this.rowTextOffsets[row] != 0) {
                    this.graphics.setClip(this.menuX + 6, rowY + 2, this.menuPixelWidth - 12, this.fontHeight);
                    this.drawText(this.menuX + 6, rowY + 2, this.rowTextOffsets[row]);
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }

                rowY += this.rowHeight;
            }

            if((this.frameCounter & 3) < 2) {
                int arrowX = this.menuX + (this.menuPixelWidth - 6 >> 1);
                if(this.firstVisibleRow > 0) {
                    this.drawArrow(arrowX, this.menuY, 1);
                }

                if(visibleEnd < this.menuRowCount) {
                    this.drawArrow(arrowX, this.menuY + this.menuHeight - 6, 0);
                }
            }

            if((this.rowFlags & 16) != 0) {
                if(this.portraitBase > 0 && this.itemIconId > 0) {
                    int portraitX = this.menuX + this.menuPixelWidth + (this.screenWidth - this.menuPixelWidth - this.menuX - 40 >> 1);
                    int portraitY = this.panelY - 40 >> 1;
                    this.drawFrame(portraitX, portraitY, 40, 40);
                    this.graphics.drawImage(this.itemPortrait, portraitX + 4, portraitY + 4, 0);
                }

                this.drawPanel();
                this.graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                if((this.frameCounter & 3) < 2) {
                    if(this.scrollOffset > 0) {
                        this.drawArrow(0, this.panelY + (this.panelHeight - 6 >> 1), 5);
                    }

                    if(this.scrollOffset + this.linesPerPage < this.lineCount) {
                        this.drawArrow(234, this.panelY + (this.panelHeight - 6 >> 1), 6);
                    }

                    return;
                }
            }

        }
    }

    private final void drawText(int x, int y, int textIndex) {
        this.graphics.drawChars(this.scriptChars, textIndex + 1, this.measureTextWidth(textIndex), x, y, 0);
    }

    private final void drawTextLines(int x, int y, int width, int height, char[] text, int lineHeight, int firstLine) {
        this.graphics.setClip(x, y, width, height);
        int yOffset = 0;
        boolean portraitDrawn = false;

        for(int line = firstLine; line < this.lineCount; ++line) {
            drawLine: {
                if(this.lineLengths[line] > 0) {
                    int pos = this.lineStarts[line];
                    while(text[pos] < 32 && text[pos] != '\n' && pos < this.lineStarts[line] + this.lineLengths[line]) {
                        switch(text[pos]) {
                        case '\u0002':
                            this.graphics.setColor(0xFFFFFF);
                            ++pos;
                            continue;
                        case '\u0003':
                            break;
                        case '\u0004':
                            this.graphics.setColor(0x00FF00);
                            ++pos;
                            continue;
                        case '\u0005':
                            this.graphics.setColor(0x0000FF);
                            ++pos;
                            continue;
                        case '\u0006':
                            if(!portraitDrawn) {
                                char portraitChar = text[pos + 1];
                                if(portraitChar >= this.charTableSize) {
                                    portraitChar = 0;
                                }

                                int entry = this.charTableOffset + portraitChar * 3;
                                if(this.portraitIndex != this.scriptChars[entry + 1]) {
                                    this.portraitIndex = this.scriptChars[entry + 1];
                                    if(this.portraitIndex == 0) {
                                        this.portraitEmpty = true;
                                    }

                                    this.itemIcon = null;
                                    this.itemIcon = this.buildPortrait(this.portraitIndex);
                                }

                                portraitDrawn = true;
                                char charCode = this.scriptChars[entry];
                                if(charCode > 0) {
                                    char colorWord = this.scriptChars[entry + 2];
                                    this.graphics.setColor((colorWord & 0xF00) >> 4, colorWord & 0xF0, (colorWord & 15) << 4);
                                    this.drawText(x, y + yOffset, charCode);
                                    pos += 2;
                                    break drawLine;
                                }

                                pos += 2;
                                continue;
                            }
                            break;
                        default:
                            continue;
                        }

                        // code 3, or a second portrait code in the text, switches to red
                        this.graphics.setColor(0xFF0000);
                        ++pos;
                    }

                    this.graphics.drawChars(text, pos, this.lineLengths[line] - pos + this.lineStarts[line], x, y + yOffset, 0);
                }
            }

            yOffset += lineHeight;
            if(yOffset >= height || line - firstLine >= this.linesPerPage) {
                return;
            }
        }

    }

    private final void drawArrow(int x, int y, int dir) {
        this.graphics.drawRegion(this.tileImages[3], 0, 0, 6, 6, dir, x, y, 0);
    }

    void drawLoading(int percent) {
        if(this.overlayMode == 0) {
            this.graphics.setColor(0xFFFFFF);
        } else {
            this.graphics.setColor(0);
        }

        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(0xFF0000);
        int barY = 138;
        this.graphics.drawRect(68, barY, 104, 20);
        int barWidth = 100 * percent / 100;
        this.graphics.setColor(255 * barWidth / 100 << 16);
        this.graphics.fillRect(70, barY + 2, barWidth + 1, 17);
        this.graphics.setColor(0xFF0000);
        String text = (new StringBuffer()).append("\u8f7d\u5165\u4e2d ").append(percent).append("%").toString();
        this.graphics.drawString(text, this.screenWidth - this.font.stringWidth(text) >> 1, barY + 20 + 2, 0);
        this.flushGraphics();
    }

    private final int measureTextWidth(int start) {
        int width = 0;
        char length = this.scriptChars[start];
        start++;
        int index;
        for(index = 0; index < length && width <= this.screenWidth; ++index) {
            char ch = this.scriptChars[start + index];
            if(ch == 10) {
                break;
            }

            if(ch >= 32) {
                if(ch == 32) {
                    width += 4;
                } else if(ch < 256) {
                    width += 8;
                } else {
                    width += this.cjkCharWidth;
                }
            }
        }

        return index;
    }

    private final short readShortAt(int offset) {
        return (short)(this.scriptBytes[offset] & 255 | this.scriptBytes[offset + 1] << 8 & 0xFF00);
    }

    private void drawSmallIcon(int x, int y, int icon, int flip) {
        if(icon > 0) {
            this.graphics.drawRegion(this.menuIconSheet, this.cellSize * (icon - 1), 0, this.cellSize, this.cellSize, flip, x, y, 0);
        }

    }

    private final int keyToAction(int key) {
        switch(key) {
        case -7:
            return 6;
        case -6:
            return 5;
        case -4:
        case 54:
            return 4;
        case -3:
        case 52:
            return 3;
        case -2:
        case 56:
            return 2;
        case -1:
        case 50:
            return 1;
        case 53:
            return 7;
        default:
            return 0;
        }
    }

    protected final void KEYPRESSED(int keyCode) {
        this.pendingKey = this.keyToAction(keyCode);
        this.keyAction = this.pendingKey;
    }

    protected final void KEYRELEASED(int keyCode) {
        if(this.keyToAction(keyCode) != 0) {
            this.keyReleased = true;
        }

    }

    private final void loadScript() throws Exception {
        InputStream stream = this.getClass().getResourceAsStream("/s");
        int byteCount = this.readUnsignedShortStream(stream) & 0xFFFF;
        this.scriptBytes = new byte[byteCount];

        for(int byteIndex = 0; byteIndex < byteCount; ++byteIndex) {
            this.scriptBytes[byteIndex] = (byte)stream.read();
        }

        int charCount = this.readUnsignedShortStream(stream) & 0xFFFF;
        this.scriptChars = new char[charCount];

        for(int charIndex = 0; charIndex < charCount; ++charIndex) {
            this.scriptChars[charIndex] = (char)this.readUnsignedShortStream(stream);
        }

        this.charTableOffset = 3;
        this.charTableSize = this.scriptChars[2];
        stream.close();
    }

    private final void loadSave(int restoreBase) {
        RecordStore store = null;
        int base = restoreBase;

        try {
            store = RecordStore.openRecordStore("g", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            this.soundEnabled = dataStream.readBoolean();
            this.collectedCount = dataStream.readInt();
            this.playTimeMillis = dataStream.readLong();
            char count = this.scriptChars[base];
            ++base;

            for(int row = 0; row < count; ++row) {
                int entry = base + (row << 1);
                int offset = this.scriptChars[entry];
                char size = this.scriptChars[entry + 1];

                for(int k = 0; k < size; ++k) {
                    this.scriptChars[offset + k] = (char)dataStream.readShort();
                }
            }

            dataStream.close();
            stream.close();
            store.closeRecordStore();
            this.pushValue(1);
            return;
        } catch (Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

            this.clearBlock(restoreBase);
            this.pushValue(0);
        }
    }

    private final void loadImages() {
        this.snowImages = new Image[2];
        this.numberImages = new Image[4];
        this.snowX = new int[32];
        this.snowY = new int[32];
        this.snowType = new byte[32];

        try {
            this.bgUpImage = Image.createImage("/bg_up.png");
            this.bgDownImage = Image.createImage("/bg_down.png");
            this.treeImage = Image.createImage("/tree.png");
            this.cloudImage = Image.createImage("/wz.png");
            this.wzBodyImage = Image.createImage("/wz_bbdy.png");
            this.wjpImage = Image.createImage("/wz_wjp.png");
            this.splashLogo = Image.createImage("/Mlogo.png");
            this.spLogo = Image.createImage("/splogo.png");
            this.mobLogo = Image.createImage("/Mobgame.png");
            this.snowImages[0] = Image.createImage("/snow.png");
            this.snowImages[1] = Image.createImage("/snow1.png");

            for(int i = 0; i < this.numberImages.length; ++i) {
                this.numberImages[i] = Image.createImage((new StringBuffer()).append("/v300_wz").append(i).append(".png").toString());
            }
        } catch (IOException e) {
        }

    }

    private final void refreshItem() {
        if((this.rowFlags & 16) != 0) {
            if(this.rowTextOffsets[this.cursor] == 0) {
                this.lineCount = 0;
                this.scrollOffset = 0;
            } else {
                int start = this.rowTextOffsets[this.cursor] + 1;
                char length = this.scriptChars[start - 1];
                this.layoutText(this.scriptChars, start, length, 232);
                this.scrollOffset = 0;
                if(this.portraitBase != 0) {
                    int portraitRow = this.scriptChars[this.portraitBase + this.rowPointers[this.cursor]];
                    char portraitId = this.scriptChars[portraitRow * 3 + 1 + this.charTableOffset];
                    if(portraitId != this.itemIconId) {
                        this.itemPortrait = null;
                        this.itemPortrait = this.buildPortrait(portraitId);
                        this.itemIconId = portraitId;
                    }
                }
            }
        }

    }

    private final void setMenuPage(int kind, int data) {
        this.portraitBase = 0;
        int savedCursor = this.cursor;
        this.cursor = 0;
        int col;
        if(kind == this.menuKindText) {
            this.menuRowCount = this.scriptChars[data];
            this.rowFlags = 1;
            data += 2;
            int maxTextWidth = 0;

            for(int row = 0; row < this.menuRowCount; ++row) {
                this.rowTextOffsets[row] = this.scriptChars[data + row];
                int textWidth = this.measureTextWidth(this.scriptChars[data + row]);
                if(maxTextWidth < textWidth) {
                    maxTextWidth = textWidth;
                }
            }

            this.menuPixelWidth = maxTextWidth * this.cjkCharWidth + 12;
        } else {
            char count = this.scriptChars[data];
            this.menuPixelWidth = 12 + 7 * this.cjkCharWidth;
            if(kind == this.menuKindAsk) {
                this.rowFlags = 17;
                this.menuRowCount = count;
                this.choiceBase = data + 2;

                for(col = 0; col < count; ++col) {
                    char offsetBase = this.scriptChars[data + 1];
                    this.rowTextOffsets[col] = this.scriptChars[offsetBase + col];
                    this.rowPointers[col] = offsetBase + col;
                }
            } else {
                int textBase = this.scriptChars[data + 1];
                int mask = this.scriptChars[data + 2];
                this.menuRowCount = 0;

                for(col = 0; col < count; ++col) {
                    if(this.isBitSet(mask, col)) {
                        this.rowTextOffsets[this.menuRowCount] = this.scriptChars[textBase + col];
                        if(kind == this.menuKindPick || kind == this.menuKindLoad || kind == this.menuKindRecord) {
                            this.rowPointers[this.menuRowCount] = this.scriptChars[this.scriptChars[data + 3] + col];
                        } else if(kind == this.menuKindGrid || kind == 8) {
                            this.rowPointers[this.menuRowCount] = col;
                        }

                        ++this.menuRowCount;
                    }
                }

                if(kind == this.menuKindGrid || kind == 8) {
                    this.portraitBase = this.scriptChars[data + 3];
                }

                if(kind == this.menuKindGrid) {
                    this.rowFlags = 16;
                } else if(kind == 8) {
                    this.rowFlags = 17;
                } else if(kind != this.menuKindPick && kind != this.menuKindRecord) {
                    if(kind == this.menuKindLoad) {
                        this.selectedIndex = this.scriptChars[data + 4];
                        this.rowFlags = 17;
                    }
                } else {
                    this.rowFlags = 1;
                }
            }
        }

        if((this.rowFlags & 16) != 0) {
            this.visibleRowCount = this.menuRowCount >= this.visibleRowsCompact ? this.visibleRowsCompact : this.menuRowCount;
        } else {
            this.visibleRowCount = this.menuRowCount >= this.visibleRows ? this.visibleRows : this.menuRowCount;
        }

        this.menuHeight = this.visibleRowCount * this.rowHeight + 8 + 4;
        this.menuX = this.screenWidth - this.menuPixelWidth >> 1;
        if(this.menuRowCount == 0) {
            this.menuHeight = this.rowHeight + 8 + 4;
            this.menuY = this.screenHeight - this.menuHeight >> 1;
            this.menuX = this.screenWidth - this.menuPixelWidth >> 1;
        } else if((this.rowFlags & 16) != 0) {
            if(this.portraitBase > 0) {
                this.menuX = 4;
                this.menuPixelWidth = this.cjkCharWidth * 4 + 12;
            }

            this.panelHeight = 8 + this.fontHeight * 2;
            this.menuY = this.screenHeight - this.panelHeight - this.menuHeight >> 1;
            this.linesPerPage = 2;
            this.panelX = 0;
            this.scrollOffset = 0;
            this.panelY = this.screenHeight - this.panelHeight;
            this.panelWidth = this.screenWidth;
            this.refreshItem();
        } else {
            this.menuY = this.screenHeight - this.menuHeight >> 1;
        }

    }

    private final void pushMenuPage(int kind, int data) {
        this.menuStack[this.menuStackDepth] = this.cursor;
        this.menuStack[this.menuStackDepth + 1] = this.firstVisibleRow;
        this.menuStack[this.menuStackDepth + 2] = this.menuData;
        this.menuStack[this.menuStackDepth + 3] = this.menuKind;
        this.menuStackDepth += 4;
        this.firstVisibleRow = 0;
        this.setMenuPage(kind, data);
        this.menuKind = kind;
        this.menuData = data;
        switch(kind) {
        case 1:
            this.pushState(4);
            break;
        case 3:
        case 7:
            this.pushState(8);
            break;
        case 4:
        case 8:
            this.pushState(9);
            break;
        case 5:
            this.pushState(11);
            break;
        case 6:
            this.pushState(12);
            break;
        default:
            break;
        }

    }

    private final void popMenuPage() {
        int kind = this.menuStack[this.menuStackDepth - 1];
        int data = this.menuStack[this.menuStackDepth - 2];
        this.setMenuPage(kind, data);
        this.firstVisibleRow = this.menuStack[this.menuStackDepth - 3];
        this.cursor = this.menuStack[this.menuStackDepth - 4];
        this.menuData = data;
        this.menuKind = kind;
        this.menuStackDepth -= 4;
        this.popState();
    }

    private final void popMenuPages(int count) {
        for(int k = 0; k < count; ++k) {
            this.menuStackDepth -= 4;
            this.popState();
        }

    }

    private final void drawBackground() {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        for(int y = -32; y < this.screenHeight; y += 32) {
            for(int x = -32; x < this.screenWidth; x += 32) {
                this.graphics.drawImage(this.tileImages[4], x + this.bgScroll, y + this.bgScroll, 0);
            }
        }

        this.bgScroll += 2;
        if(this.bgScroll == 32) {
            this.bgScroll = 0;
        }

    }

    private final boolean updateMenu() {
        this.redrawPending = true;
        this.drawMenu();
        if(this.menuRowCount == 0) {
            if(this.keyAction > 0) {
                this.pushValue(-1);
                return true;
            }

            return false;
        } else {
            if(this.keyAction == 1) {
                if(this.cursor > 0) {
                    --this.cursor;
                    this.refreshItem();
                    if(this.cursor < this.firstVisibleRow) {
                        this.firstVisibleRow = this.cursor;
                    }
                } else {
                    this.cursor = this.menuRowCount - 1;
                    this.refreshItem();
                    this.firstVisibleRow = this.cursor - this.visibleRowCount + 1;
                    if(this.firstVisibleRow < 0) {
                        this.firstVisibleRow = 0;
                    }
                }
            } else if(this.keyAction == 2) {
                if(this.cursor < this.menuRowCount - 1) {
                    ++this.cursor;
                    this.refreshItem();
                    if(this.cursor >= this.firstVisibleRow + ((this.rowFlags & 16) != 0 ? this.visibleRowsCompact : this.visibleRows)) {
                        ++this.firstVisibleRow;
                    }
                } else {
                    this.cursor = 0;
                    this.firstVisibleRow = 0;
                    this.refreshItem();
                }
            } else {
                if(this.menuKind == this.menuKindAsk) {
                    if(this.keyAction == 5) {
                        this.pushValue(this.cursor);
                        return true;
                    }

                    if(this.keyAction == 7) {
                        this.pushValue(-2);
                        return true;
                    }

                    if(this.keyAction == 6) {
                        this.pushValue(-1);
                        return true;
                    }
                } else {
                    if((this.rowFlags & 1) != 0 && this.keyAction == 5) {
                        this.pushValue(this.cursor);
                        return true;
                    }

                    if(this.keyAction == 6) {
                        this.pushValue(-1);
                        return true;
                    }
                }

                if((this.rowFlags & 16) != 0 && this.linesPerPage > 0) {
                    if(this.keyAction == 3) {
                        this.scrollOffset -= 2;
                    } else if(this.keyAction == 4) {
                        this.scrollOffset += 2;
                        if(this.scrollOffset + this.linesPerPage >= this.lineCount) {
                            this.scrollOffset = this.lineCount - 2;
                        }
                    }

                    if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    return false;
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    synchronized void renderFrame(Graphics graphics) {
        int loop = 1;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics = graphics;

        // A script step that yields to drawing makes the loop run one more pass.
        while(loop != 0) {
            switch(this.screenState) {
            case 0:
                if(this.runScript()) {
                    loop = 0;
                } else {
                    this.updateSprites();
                    if(this.spriteX[0] <= 112) {
                        this.cameraX = 0;
                    } else if(this.spriteX[0] >= (this.mapWidth << 4) - 128) {
                        this.cameraX = this.mapWidth * 16 - this.screenWidth;
                        this.cameraX = this.cameraX > 0?this.cameraX:0;
                    } else {
                        this.cameraX = this.spriteX[0] - 112;
                    }

                    if(this.spriteY[0] <= 164) {
                        this.cameraY = 0;
                    } else if(this.spriteY[0] >= (this.mapHeight << 4) - 132) {
                        this.cameraY = (this.mapHeight << 4) - this.screenHeight;
                        this.cameraY = this.cameraY > 0?this.cameraY:0;
                    } else {
                        this.cameraY = this.spriteY[0] - 164;
                    }

                    this.drawScene();
                    if(this.overlayMode != 0) {
                        if(this.redrawPending) {
                            this.redrawPending = false;
                        } else {
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            if(this.overlayMode == 1) {
                                this.setSoftKeys(5, 3);
                                this.drawCounter();
                            } else {
                                this.setSoftKeys(3, 0);
                            }

                            this.drawSoftKeys();
                        }

                        if(this.noticeTimer > 0) {
                            int textWidth = this.scriptChars[this.noticeTextIndex] * this.cjkCharWidth;
                            int boxHeight = this.fontHeight + 8;
                            int boxX = (this.screenWidth - textWidth >> 1) - 4;
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.graphics.setColor(0xFF6A4C18);
                            this.graphics.fillRect(boxX, 4, textWidth + 8, boxHeight);
                            this.drawFrame(boxX, 4, textWidth + 8, boxHeight);
                            this.graphics.setColor(0xFFFFFF);
                            this.drawText(boxX + 4, 8, this.noticeTextIndex);
                            --this.noticeTimer;
                        }
                    }
                }
                break;
            case 4:
                this.drawScene();
                if(this.updateMenu()) {
                    this.drawScene();
                    this.popMenuPage();
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if(this.overlayMode == -1) {
                    this.setSoftKeys(1, 0);
                } else {
                    this.setSoftKeys(1, 4);
                }

                this.drawSoftKeys();
                break;
            case 5:
                if(this.portraitEmpty) {
                    this.drawScene();
                }

                this.pageDialog();
                this.drawPanel();
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if((this.frameCounter & 3) < 2 && this.scrollOffset + this.linesPerPage < this.lineCount) {
                    this.drawArrow(117, 290, 0);
                }

                if(this.portraitIndex > 0) {
                    int portraitY = this.panelY - 63;
                    this.drawFrame(10, portraitY, 40, 40);
                    this.graphics.drawImage(this.itemIcon, 14, portraitY + 4, 0);
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawCounter();
                this.setSoftKeys(7, 0);
                this.drawSoftKeys();
                break;
            case 7:
                this.redrawPending = true;
                int areaHeight = 264;
                int pageLines = (areaHeight + this.fontHeight - 1) / this.fontHeight;
                int fullLines = areaHeight / this.fontHeight;
                this.linesPerPage = pageLines;
                if(this.keyAction == 1) {
                    if(this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                } else if(this.keyAction == 2) {
                    if(this.scrollOffset < this.lineCount - fullLines) {
                        ++this.scrollOffset;
                    }
                } else if(this.keyAction == 5) {
                    this.popState();
                } else if(this.keyAction == 6) {
                    this.popState();
                }

                this.graphics.setColor(0xFF6A4C18);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawFrame(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(0);
                this.graphics.setColor(0xFFFFFF);
                this.drawTextLines(4, 6, 232, areaHeight, this.scriptChars, this.fontHeight, this.scrollOffset);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if((this.frameCounter & 3) < 2) {
                    if(this.scrollOffset > 0) {
                        this.drawArrow(117, 0, 1);
                    }

                    if(this.scrollOffset < this.lineCount - 7) {
                        this.drawArrow(117, 288, 0);
                    }
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.setSoftKeys(6, 0);
                this.drawSoftKeys();
                break;
            case 8:
                this.drawBackground();
                if(this.updateMenu()) {
                    int picked = this.popValue();
                    if(picked == -1) {
                        this.popMenuPage();
                    } else {
                        this.pushMenuPage(this.menuKind == this.menuKindRecord ? 8 : this.menuKindGrid, this.rowPointers[picked]);
                    }
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.setSoftKeys(1, 4);
                this.drawSoftKeys();
                break;
            case 9:
                this.drawBackground();
                if(this.updateMenu()) {
                    int picked = this.popValue();
                    if(picked == -1) {
                        this.popMenuPage();
                    } else {
                        this.itemPending = true;
                        this.pushValue(this.rowTextOffsets[picked]);
                        this.popMenuPages(1);
                        this.popMenuPage();
                    }
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.setSoftKeys((this.rowFlags & 1) != 0 ? 1 : 0, 4);
                this.drawSoftKeys();
                break;
            case 10:
                if(this.stepCounter <= 0) {
                    this.popState();
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.setColor(-1);
                    String text = " ";
                    this.graphics.drawString(text, this.screenWidth - this.font.stringWidth(text) >> 1, this.screenHeight - this.fontHeight >> 1, 0);
                    this.flushGraphics();
                } else {
                    int cellWidth = 30;
                    int cellHeight = 37;
                    int cellW = this.screenWidth * (8 - this.stepCounter) / 64;
                    int cellH = this.screenHeight * (8 - this.stepCounter) / 64;
                    this.graphics.setColor(0);

                    for(int col = 0; col < this.screenWidth; col += cellWidth) {
                        for(int row = 0; row < this.screenHeight; row += cellHeight) {
                            this.graphics.fillRect(col + (cellWidth - cellW >> 1), row + (cellHeight - cellH >> 1), cellW, cellH);
                        }
                    }

                    --this.stepCounter;
                }
                break;
            case 11:
                this.drawBackground();
                if(this.updateMenu()) {
                    int picked = this.popValue();
                    if(picked == -1) {
                        this.popMenuPage();
                        this.pushValue(-1);
                    } else {
                        this.pushMenuPage(this.menuKindAsk, this.rowPointers[picked]);
                        this.lastPickIndex = picked;
                    }
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.setSoftKeys(1, 2);
                this.drawSoftKeys();
                break;
            case 12:
                this.drawBackground();
                if(this.itemPending) {
                    this.rowTextOffsets[this.cursor] = this.popValue();
                    this.scriptChars[this.rowPointers[this.cursor]] = (char)this.rowTextOffsets[this.cursor];
                    this.refreshItem();
                    this.itemPending = false;
                }

                checkAnswer:
                if(this.updateMenu()) {
                    int picked = this.popValue();
                    if(picked == -1) {
                        this.popMenuPage();
                    } else if(picked == -2) {
                        int allMatch = 1;
                        int idx = 0;

                        l3:
                        while(idx < this.menuRowCount) {
                            if(this.rowTextOffsets[idx] == 0) {
                                break checkAnswer;
                            }

                            int inner = 0;

                            while(true) {
                                if(inner >= this.menuRowCount) {
                                    allMatch = 0;
                                    ++idx;
                                    continue l3;
                                }

                                if(this.rowTextOffsets[inner] == this.scriptChars[this.choiceBase + idx]) {
                                    ++idx;
                                    continue l3;
                                }

                                ++inner;
                            }
                        }

                        if(allMatch != 0) {
                            for(int k = 0; k < 4; ++k) {
                                this.scriptChars[this.rowPointers[0] + k] = 0;
                            }

                            this.setMusic(0);
                            this.popMenuPages(1);
                            this.popMenuPage();
                            this.pushValue(this.lastPickIndex + 1);
                        } else {
                            this.popMenuPages(1);
                            this.popMenuPage();
                            this.setMusic(2);
                            this.pushValue(0);
                        }
                    } else {
                        this.itemPending = false;
                        this.pushMenuPage(this.menuKindRecord, this.selectedIndex);
                    }
                }

                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.setSoftKeys(1, 4);
                this.drawSoftKeys();
                break;
            case 13:
                this.finished = true;
                this.graphics.setColor(0xFF6A4C18);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawFrame(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(0);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                long minutes = this.playTimeMillis / 60000L;
                String[] lines = new String[]{"\u606d\u559c\u901a\u5173\uff01", "\u901a\u5173\u65f6\u95f4\uff1a", (new StringBuffer()).append(minutes / 60L).append("\u5c0f\u65f6").append(minutes % 60L).append("\u5206").toString()};

                for(int line = 0; line < 3; ++line) {
                    this.graphics.drawString(lines[line], this.screenWidth - this.font.stringWidth(lines[line]) >> 1, 24 + 24 * line, 0);
                }

                this.setSoftKeys(0, 1);
                this.drawSoftKeys();
                if(this.keyAction == 6) {
                    this.popState();
                }
                break;
            default:
                break;
            }

            loop = loop == 0 ? 1 : 0;
        }

        this.endFrame();
    }

    public final void setMusic(int track) {
        if(track < 0) {
            this.stopMidi(0);
        } else {
            this.startMidi(track, 1);
        }

    }

    private final void popState() {
        this.screenState = this.stateStack[this.stateStackTop];
        --this.stateStackTop;
    }

    private final int popValue() {
        int value = this.valueStack[this.valueStackTop];
        --this.valueStackTop;
        return value;
    }

    private final void pushState(int state) {
        ++this.stateStackTop;
        this.stateStack[this.stateStackTop] = this.screenState;
        this.screenState = state;
    }

    private final void pushValue(int value) {
        ++this.valueStackTop;
        this.valueStack[this.valueStackTop] = value;
    }

    private final short readUnsignedShortStream(InputStream stream) throws IOException {
        return (short)(stream.read() & 255 | stream.read() << 8 & 0xFF00);
    }

    private final void endFrame() {
        this.keyAction = 0;
        if(this.keyReleased) {
            this.pendingKey = 0;
            this.keyReleased = false;
        }

    }

    private final void loadSprite(int offset) {
        if(this.spriteCount < 16 && this.scriptChars[offset] != 0) {
            this.loadSpriteStats(this.spriteCount, this.scriptChars[offset + 1] & 255);
            this.spriteIds[this.spriteCount] = (short)offset;
            this.spritePalette[this.spriteCount] = (this.scriptChars[offset + 1] >> 8 & 255) << 4;
            this.spriteDir[this.spriteCount] = this.scriptChars[offset + 2] >> 8 & 255;
            this.spriteCmdPos[this.spriteCount] = -1;
            this.setAnimation(this.spriteCount, 0);
            this.setFrame(this.spriteCount, 0);
            this.spriteVisible[this.spriteCount] = true;
            this.spriteVelX[this.spriteCount] = (byte)this.scriptChars[offset + 4] << 4;
            this.spriteVelY[this.spriteCount] = (byte)this.scriptChars[offset + 5] << 4;
            this.spriteAccX[this.spriteCount] = (byte)(this.scriptChars[offset + 4] >> 8) << 4;
            this.spriteAccY[this.spriteCount] = (byte)(this.scriptChars[offset + 5] >> 8) << 4;
            this.spriteFlags[this.spriteCount] = this.scriptChars[offset + 2] & 255;
            this.spriteX[this.spriteCount] = (byte)this.scriptChars[offset + 3] << 4;
            this.spriteY[this.spriteCount] = (byte)(this.scriptChars[offset + 3] >> 8) << 4;
            this.spriteValue[this.spriteCount] = this.scriptChars[offset + 6];
            this.spriteOrder[this.spriteCount] = this.spriteCount;
            ++this.spriteCount;
        }

    }

    private final void loadSprites(int offset) {
        char count = this.scriptChars[offset];

        for(int k = 0; k < count; ++k) {
            this.loadSprite(offset + 1 + k * 7);
        }

    }

    private final void drawScene() {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if(this.overlayMode == 0) {
            this.graphics.setColor(-1);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if(this.frameCounter >= 0 && this.frameCounter < 20) {
                this.graphics.drawImage(this.splashLogo, 120, 148, Graphics.HCENTER | Graphics.VCENTER);
            } else if(this.frameCounter >= 20 && this.frameCounter < 40) {
                this.graphics.drawImage(this.spLogo, 120, 148, Graphics.HCENTER | Graphics.VCENTER);
            } else if(this.frameCounter >= 40 && this.frameCounter < 60) {
                this.graphics.drawImage(this.mobLogo, 120, 148, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            if(this.overlayMode == -1) {
                this.splashLogo = null;
                this.spLogo = null;
                this.mobLogo = null;
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if(this.stepCounter >= 9) {
                    int k;
                    int randomValue;
                    int rnd;
                    if(this.stepCounter == 9) {
                        ++this.stepCounter;

                        for(k = 0; k < 32; ++k) {
                            rnd = this.random.nextInt();
                            if(k < 16) {
                                this.snowX[k] = (rnd & 15) + k * 11;
                            } else {
                                this.snowX[k] = (rnd & 15) + (k - 16) * 11;
                            }

                            randomValue = Math.abs(this.random.nextInt());
                            this.snowY[k] = -(randomValue % 104);
                            this.snowType[k] = (byte)(randomValue & 3);
                        }

                        return;
                    }

                    int bgY = -358 + (this.stepCounter - 10);
                    System.out.println(new StringBuffer().append("bgy  :").append(bgY).toString());
                    if(bgY > 0) {
                        bgY = 0;
                    }

                    this.graphics.drawImage(this.bgUpImage, 0, bgY, 0);

                    for(int y = bgY + this.bgUpImage.getHeight(); y < 320; y += this.bgDownImage.getHeight()) {
                        this.graphics.drawImage(this.bgDownImage, 0, y, 0);
                    }

                    for(k = 0; k < 16; ++k) {
                        this.snowY[k] += 3;
                        if(this.snowY[k] > this.screenHeight || this.snowX[k] < 0 || this.snowX[k] > this.screenWidth) {
                            this.snowY[k] = -(Math.abs(this.random.nextInt()) % 104);
                            this.snowX[k] = (Math.abs(this.random.nextInt()) & 15) + k * 11;
                        }

                        switch(this.snowType[k]) {
                        case 0:
                            this.graphics.drawImage(this.snowImages[1], this.snowX[k] - this.stepCounter, this.snowY[k], 0);
                            break;
                        case 1:
                            this.graphics.drawImage(this.snowImages[1], this.snowX[k] + this.stepCounter, this.snowY[k], 0);
                            break;
                        case 2:
                            this.graphics.drawImage(this.snowImages[1], this.snowX[k], this.snowY[k], 0);
                            break;
                        case 3:
                            this.graphics.drawImage(this.snowImages[1], this.snowX[k] - (this.stepCounter >> 1), this.snowY[k], 0);
                        }
                    }

                    for(int x = this.stepCounter & 255; x < 256 && x + this.treeImage.getHeight() > 0; x -= 128) {
                        this.graphics.drawImage(this.treeImage, 0, x * 2 + 172, 0);
                    }

                    for(k = 16; k < 32; ++k) {
                        this.snowY[k] += 5;
                        if(this.snowY[k] > this.screenHeight || this.snowX[k] < 0 || this.snowX[k] > this.screenWidth) {
                            this.snowY[k] = -(Math.abs(this.random.nextInt()) % 104);
                            this.snowX[k] = (Math.abs(this.random.nextInt()) & 15) + (k - 16) * 11;
                        }

                        switch(this.snowType[k]) {
                        case 0:
                            this.graphics.drawImage(this.snowImages[0], this.snowX[k] - this.stepCounter, this.snowY[k], 0);
                            break;
                        case 1:
                            this.graphics.drawImage(this.snowImages[0], this.snowX[k] + this.stepCounter, this.snowY[k], 0);
                            break;
                        case 2:
                            this.graphics.drawImage(this.snowImages[0], this.snowX[k], this.snowY[k], 0);
                            break;
                        case 3:
                            this.graphics.drawImage(this.snowImages[0], this.snowX[k] - (this.stepCounter >> 1), this.snowY[k], 0);
                        }
                    }

                    int cloudY = 208 - (this.stepCounter - 10);
                    if(cloudY > -this.cloudImage.getHeight()) {
                        this.graphics.drawImage(this.cloudImage, 0, cloudY, 0);
                    }

                    if(this.stepCounter < this.introLimit) {
                        ++this.stepCounter;
                        this.frameCounter = this.stepCounter;
                        return;
                    }

                    if(this.frameCounter - this.stepCounter >= 20) {
                        this.graphics.drawImage(this.numberImages[0], 61, 46, 0);
                    }

                    if(this.frameCounter - this.stepCounter >= 24) {
                        this.graphics.drawImage(this.numberImages[1], 78, 70, 0);
                    }

                    if(this.frameCounter - this.stepCounter >= 27) {
                        this.graphics.drawImage(this.numberImages[2], 59, 101, 0);
                    }

                    if(this.frameCounter - this.stepCounter >= 29) {
                        this.graphics.drawImage(this.numberImages[3], 81, 121, 0);
                        this.graphics.drawImage(this.wjpImage, 139, 100, 0);
                    }

                    if(this.frameCounter - this.stepCounter >= 8) {
                        this.graphics.setClip(78, 7, 26, 8 * (this.frameCounter - this.stepCounter - 8));
                        this.graphics.drawImage(this.wzBodyImage, 78, 7, 0);
                        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                } else {
                    ++this.stepCounter;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.drawString("\u6570\u636e\u8bfb\u53d6\u4e2d\u2026\u2026", this.screenWidth - this.font.stringWidth("\u6570\u636e\u8bfb\u53d6\u4e2d\u2026\u2026") >> 1, 148, 0);
                }

                return;
            }

            int tileX = this.cameraX >> 4;
            int tileY = this.cameraY >> 4;
            int subX = -(this.cameraX & 15);
            int subY = -(this.cameraY & 15);
            int mapSize = this.mapWidth * this.mapHeight;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int drawW = Math.min(this.mapWidth << 4, this.screenWidth) + 16;
            int drawH = Math.min(this.mapHeight << 4, this.screenHeight) + 16;

            for(int py = 0; py < drawH; py += 16) {
                int index = tileY * this.mapWidth + tileX;

                for(int px = 0; px < drawW; px += 16) {
                    if(index < mapSize && index >= 0) {
                        byte tile = this.mapTiles[index];
                        if(tile != 0) {
                            this.graphics.drawRegion(this.mapTileImages[tile & 127], 0, 0, 16, 16, tile < 0 ? 2 : 0, px + subX, py + subY, 0);
                        }
                    }

                    ++index;
                }

                ++tileY;
            }

            this.sortSprites();
            int overlaySize = this.overlayWidth * this.overlayHeight;
            int overlayRow = this.cameraY >> 4;

            for(int py = 0; py < drawH; py += 16) {
                int index = overlayRow * this.overlayWidth + tileX;

                for(int px = 0; px < drawW; px += 16) {
                    if(index < overlaySize && index >= 0) {
                        byte tile = this.mapOverlayTiles[index];
                        if(tile != 0) {
                            this.graphics.drawRegion(this.mapTileImages[tile & 127], 0, 0, 16, 16, tile < 0 ? 2 : 0, px + subX, py + subY, 0);
                        }
                    }

                    ++index;
                }

                ++overlayRow;
            }

        }
    }

    // Orders sprites by their depth line, then draws them.
    private final void sortSprites() {
        boolean swapped = true;

        while(swapped) {
            int limit = this.spriteCount - 1;
            swapped = false;

            for(int k = 1; k < limit; ++k) {
                int firstSprite = this.spriteOrder[k];
                int secondSprite = this.spriteOrder[k + 1];
                if(this.spriteY[firstSprite] + this.spriteDepth[firstSprite] > this.spriteY[secondSprite] + this.spriteDepth[secondSprite]) {
                    swapped = true;
                    int tmp = this.spriteOrder[k];
                    this.spriteOrder[k] = this.spriteOrder[k + 1];
                    this.spriteOrder[k + 1] = tmp;
                }
            }

            --limit;
        }

        for(int k = 1; k < this.spriteCount; ++k) {
            this.drawSprite(this.spriteOrder[k]);
        }

    }

    private final int findCollision(int sprite, int mode, boolean checkFlag) {
        switch(mode) {
        case 1:
            for(int other = 1; other < this.spriteCount; ++other) {
                if(other != sprite && (!checkFlag || (this.spriteFlags[sprite] & 256) == 0) && this.spriteX[sprite] < this.spriteX[other] + this.spriteWidth[other] && this.spriteX[sprite] + this.spriteWidth[sprite] > this.spriteX[other] && this.spriteY[sprite] - this.spriteHeight[sprite] == this.spriteY[other]) {
                    return other;
                }
            }
            break;
        case 2:
            for(int other = 1; other < this.spriteCount; ++other) {
                if(other != sprite && (!checkFlag || (this.spriteFlags[sprite] & 256) == 0) && this.spriteX[sprite] < this.spriteX[other] + this.spriteWidth[other] && this.spriteX[sprite] + this.spriteWidth[sprite] > this.spriteX[other] && this.spriteY[sprite] == this.spriteY[other] - this.spriteHeight[other]) {
                    return other;
                }
            }
            break;
        case 3:
            for(int other = 1; other < this.spriteCount; ++other) {
                if(other != sprite && (!checkFlag || (this.spriteFlags[sprite] & 256) == 0) && this.spriteY[sprite] - this.spriteHeight[sprite] < this.spriteY[other] && this.spriteY[sprite] > this.spriteY[other] - this.spriteHeight[other] && this.spriteX[sprite] == this.spriteX[other] + this.spriteWidth[other]) {
                    return other;
                }
            }
            break;
        case 4:
            for(int other = 1; other < this.spriteCount; ++other) {
                if(other != sprite && (!checkFlag || (this.spriteFlags[sprite] & 256) == 0) && this.spriteY[sprite] - this.spriteHeight[sprite] < this.spriteY[other] && this.spriteY[sprite] > this.spriteY[other] - this.spriteHeight[other] && this.spriteX[sprite] + this.spriteWidth[sprite] == this.spriteX[other]) {
                    return other;
                }
            }
        }

        return 0;
    }

    private final boolean isWalkable(int x, int y) {
        int tileX = x >> 4;
        int tileY = y >> 4;
        if(tileX >= 0 && tileY >= 0 && tileX < this.mapWidth && tileY < this.mapHeight) {
            return (this.tileFlags[this.mapTiles[tileY * this.mapWidth + tileX] & 127] & 1) != 0;
        } else {
            return false;
        }
    }

    private final boolean initSprites() {
        this.spriteX = new int[16];
        this.spriteY = new int[16];
        this.spriteDir = new int[16];
        this.spriteFlags = new int[16];
        this.spriteFrame = new int[16];
        this.spriteCmdPos = new int[16];
        this.spriteCmds = new int[16][];

        for(int i = 0; i < 16; ++i) {
            this.spriteCmds[i] = new int[16];
        }

        this.spritePalette = new int[16];
        this.spriteWidth = new int[16];
        this.spriteDepth = new int[16];
        this.animIndex = new int[16];
        this.animSeqs = new int[16][];
        this.spriteVisible = new boolean[16];
        this.spriteValue = new int[16];
        this.spriteVelX = new int[16];
        this.spriteVelY = new int[16];
        this.spriteAccX = new int[16];
        this.spriteAccY = new int[16];
        this.spriteHeight = new int[16];
        this.spriteFrameSets = new int[16][];
        this.spriteIds = new short[16];
        this.spriteCount = 1;
        this.spriteCmdPos[0] = -1;
        this.spriteFrameSets[0] = this.animTable[0];
        this.setAnimation(0, 0);
        this.spriteVisible[0] = true;
        this.spriteFlags[0] = 0;
        this.spriteOrder = new int[16];

        for(int i = 0; i < this.spriteCount; ++i) {
            this.spriteOrder[i] = i;
        }

        return true;
    }

    private final void loadAnimTable() throws Exception {
        InputStream stream = this.getClass().getResourceAsStream("/c");
        int count = stream.read() & 255;
        this.animTable = new int[count + 1][];
        this.animTable[0] = new int[12];

        int k;
        for(k = 0; k < this.animTable[0].length; ++k) {
            this.animTable[0][k] = 0;
        }

        this.spriteSizes = new int[3 * (count + 1)];

        for(int frame = 1; frame <= count; ++frame) {
            for(k = 0; k < 3; ++k) {
                this.spriteSizes[frame * 3 + k] = stream.read() & 255;
            }

            this.animTable[frame] = new int[12];

            for(k = 0; k < this.animTable[frame].length; ++k) {
                this.animTable[frame][k] = this.readUnsignedShortStream(stream);
            }
        }

    }

    private final void loadSpriteStats(int sprite, int type) {
        if(type < 0 || type >= this.animTable.length) {
            type = 0;
        }

        int base = 3 * type;
        this.spriteWidth[sprite] = this.spriteSizes[base + 0];
        this.spriteDepth[sprite] = this.spriteSizes[base + 1];
        this.spriteHeight[sprite] = this.spriteSizes[base + 2];
        this.spriteFrameSets[sprite] = this.animTable[type];
    }

    private final void loadSpritesAndPortraits() throws Exception {
        InputStream stream = this.getClass().getResourceAsStream("/i");
        int count = stream.read() & 255;
        count -= 5;
        this.spriteSheet = new byte[9848];
        this.spriteDataLength = 0;
        this.spriteInfo = new int[(count + 1) * 4];
        int infoIndex = 1;

        int n;
        int k;
        for(n = 1; n <= count; ++n) {
            int base = infoIndex * 4;
            int width = stream.read() & 255;
            int height = stream.read() & 255;
            int paletteIndex = stream.read() & 255;
            this.spriteInfo[base + 1] = width;
            this.spriteInfo[base + 2] = height;
            this.spriteInfo[base + 0] = paletteIndex << 4;
            this.spriteInfo[base + 3] = this.spriteDataLength;

            for(k = width * height / 2; k > 0; --k) {
                this.spriteSheet[this.spriteDataLength] = (byte)stream.read();
                ++this.spriteDataLength;
            }

            ++infoIndex;
        }

        this.tileImages = new Image[5];

        for(n = 0; n < 5; ++n) {
            int tileW = stream.read();
            int tileH = stream.read();
            int tilePalette = stream.read();
            int pixelPos = 0;
            int[] pixels = new int[tileW * tileH];

            for(k = tileW * tileH / 2; k > 0; --k) {
                int nibbles = stream.read();
                int lo = nibbles & 15;
                if(lo != 0) {
                    pixels[pixelPos] = this.palette[(tilePalette << 4) + lo] | 0xFF000000;
                }

                int hi = nibbles >> 4 & 15;
                if(hi != 0) {
                    pixels[pixelPos + 1] = this.palette[(tilePalette << 4) + hi] | 0xFF000000;
                }

                pixelPos += 2;
            }

            this.tileImages[n] = Image.createRGBImage(pixels, tileW, tileH, true);
        }

        stream.close();
        this.itemPalette = new int[this.paletteSize];
        this.loadPalette(1, 1);
        InputStream stream1 = this.getClass().getResourceAsStream("/h");
        int portraitCount = stream1.read() & 255;
        this.portraitInfo = new int[(portraitCount + 1) * 4];
        this.portraitData = new byte[11163];
        int dataPos = 0;

        for(n = 1; n <= portraitCount; ++n) {
            int base = n * 4;
            int width = stream1.read() & 255;
            int height = stream1.read() & 255;
            this.portraitInfo[base + 1] = width;
            this.portraitInfo[base + 2] = height;
            this.portraitInfo[base + 0] = (stream1.read() & 255) << 4;
            this.portraitInfo[base + 3] = dataPos;

            for(k = width * height / 2; k > 0; --k) {
                this.portraitData[dataPos] = (byte)(stream1.read() & 255);
                ++dataPos;
            }
        }

        stream1.close();
    }

    private final void loadTiles(int which, int index) throws Exception {
        byte[] tiles;
        if(which == 0) {
            tiles = this.mapTiles;
        } else {
            tiles = this.mapOverlayTiles;
        }

        if(index == -1) {
            for(int k = 0; k < tiles.length; ++k) {
                tiles[k] = 0;
            }

        } else {
            InputStream stream = this.getClass().getResourceAsStream("/m");
            byte count = (byte)stream.read();
            if(index >= 0 && index < count) {
                short offset = 0;
                for(int k = 0; k < count; ++k) {
                    offset = this.readUnsignedShortStream(stream);
                    if(k == index) {
                        break;
                    }
                }

                stream.skip(offset - 1 - 2 * (index + 1));
                if(which == 0) {
                    this.mapWidth = stream.read() & 255;
                    this.mapHeight = stream.read() & 255;
                } else {
                    this.overlayWidth = stream.read() & 255;
                    this.overlayHeight = stream.read() & 255;
                }

                for(int k = 0;k < (which == 0 ? this.mapWidth * this.mapHeight : this.overlayWidth * this.overlayHeight); ++k) {
                    tiles[k] = (byte)stream.read();
                }

                stream.close();
            } else {
                stream.close();
            }
        }
    }

    private final void loadPalette(int which, int index) throws Exception {
        int[] target;
        if(which == 0) {
            target = this.palette;
        } else {
            target = this.itemPalette;
        }

        InputStream stream = this.getClass().getResourceAsStream("/p");
        stream.skip(index * 512);

        for(int k = 0; k < this.paletteSize; ++k) {
            short color = (short)(this.readUnsignedShortStream(stream) | 0xF000);
            target[k] = 0xFF000000 | (color & 0xF00) << 12 | (color & 0xF0) << 8 | (color & 15) << 4;
        }

        stream.close();
    }

    private final void loadTileSet(int set) throws Exception {
        InputStream stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/t").append(set).toString());
        int count = stream.read() & 255;
        if(this.mapTileImages != null) {
            for(int k = 0; k < this.mapTileImages.length; ++k) {
                this.mapTileImages[k] = null;
            }

            this.mapTileImages = null;
        }

        this.mapTileImages = new Image[count];
        int[] pixels = new int[256];

        for(int k = 0; k < count; ++k) {
            for(int p = 0; p < 256; ++p) {
                pixels[p] = 0;
            }

            int paletteBase = (stream.read() & 255) << 4;

            for(int p = 0; p < 256; p += 2) {
                int read = stream.read();
                int lo = read & 15;
                pixels[p] = this.palette[lo + paletteBase] & 0xFFFFFF | (lo == 0 ? 0 : 0xFF000000);
                int hi = read >> 4 & 15;
                pixels[p + 1] = this.palette[hi + paletteBase] & 0xFFFFFF | (hi == 0 ? 0 : 0xFF000000);
            }

            this.mapTileImages[k] = Image.createRGBImage(pixels, 16, 16, true);
        }

        for(int k = 0; k < count; ++k) {
            this.tileFlags[k] = (byte)stream.read();
        }

        stream.close();
    }

    private final boolean canMove(int sprite, int dir) {
        if(sprite == 0) {
            return true;
        } else {
            int edge = 0;
            boolean walkableA = false;
            boolean walkableB = false;
            switch(dir) {
            case 1: {
                int probeY = this.spriteY[sprite] - this.spriteHeight[sprite] - 1;
                walkableA = this.isWalkable(this.spriteX[sprite], probeY);
                walkableB = this.isWalkable(this.spriteX[sprite] + this.spriteWidth[sprite] - 1, probeY);
                edge = this.spriteX[sprite] & 15;
                break;
            }
            case 2:
                walkableA = this.isWalkable(this.spriteX[sprite], this.spriteY[sprite]);
                walkableB = this.isWalkable(this.spriteX[sprite] + this.spriteWidth[sprite] - 1, this.spriteY[sprite]);
                edge = this.spriteX[sprite] & 15;
                break;
            case 3: {
                int probeX = this.spriteX[sprite] - 1;
                walkableA = this.isWalkable(probeX, this.spriteY[sprite] - this.spriteHeight[sprite]);
                walkableB = this.isWalkable(probeX, this.spriteY[sprite] - 1);
                edge = this.spriteY[sprite] - this.spriteHeight[sprite] & 15;
                break;
            }
            case 4: {
                int probeX = this.spriteX[sprite] + this.spriteWidth[sprite];
                walkableA = this.isWalkable(probeX, this.spriteY[sprite] - this.spriteHeight[sprite]);
                walkableB = this.isWalkable(probeX, this.spriteY[sprite] - 1);
                edge = this.spriteY[sprite] - this.spriteHeight[sprite] & 15;
            }
            }

            if(sprite != 1) {
                if(!walkableA || !walkableB) {
                    return false;
                }
            } else {
                // the player slides around corners that are only half blocked
                this.wallOffsetX = 0;
                this.wallOffsetY = 0;
                if(!walkableA || !walkableB) {
                    if(edge == 4 && walkableA) {
                        if(dir != 1 && dir != 2) {
                            this.wallOffsetY = -4;
                        } else {
                            this.wallOffsetX = -4;
                        }
                    } else {
                        if(edge != 12 || !walkableB) {
                            return false;
                        }

                        if(dir != 1 && dir != 2) {
                            this.wallOffsetY = 4;
                        } else {
                            this.wallOffsetX = 4;
                        }
                    }
                }
            }

            return this.findCollision(sprite, dir, true) == 0;
        }
    }

    private final void applyMove(int sprite, int amount) {
        switch(this.spriteDir[sprite]) {
        case 1:
            this.spriteY[sprite] -= amount;
            break;
        case 2:
            this.spriteY[sprite] += amount;
            break;
        case 3:
            this.spriteX[sprite] -= amount;
            break;
        case 4:
            this.spriteX[sprite] += amount;
        }

    }

    private final void advanceAnimation(int sprite) {
        int index = this.animIndex[sprite];
        if(index >= this.animSeqs[sprite].length - 1) {
            index = 0;
        } else {
            ++index;
        }

        this.setFrame(sprite, index);
    }

    private final void drawSprite(int sprite) {
        if(!this.spriteVisible[sprite] || sprite == 0) {
            return;
        }

        int frame = this.spriteFrame[sprite];
        int flip = 0;
        if(frame < 0) {
            frame = -frame;
            flip = 2;
        }
        int infoIndex = frame * 4;
        int w = this.spriteInfo[infoIndex + 1];
        int h = this.spriteInfo[infoIndex + 2];
        int paletteOffset = this.spritePalette[sprite];
        int screenX = this.spriteX[sprite] - this.cameraX;
        int screenY = this.spriteY[sprite] - this.cameraY - h;
        if (screenX < this.screenWidth && screenY < this.screenHeight && screenX + w >= 0 && screenY + h >= 0) {
            int[] pixels = new int[w * h];
            int dataStart = this.spriteInfo[infoIndex + 3];
            for (int index = w * h - 1; index >= 0; index--) {
                byte b = this.spriteSheet[dataStart + (index >> 1)];
                int hi = (b & 0xf0) >> 4;
                if (hi != 0) {
                    pixels[index] = this.palette[paletteOffset + hi];
                }
                int lo = b & 15;
                index--;
                if (lo != 0) {
                    pixels[index] = this.palette[paletteOffset + lo];
                }
            }
            this.graphics.drawRegion(Image.createRGBImage(pixels, w, h, true), 0, 0, w, h, flip, screenX, screenY, 0);
        }
    }

    private final void updateSprites() {
        int k = 0;

        while(k < this.spriteCount) {
            this.updateSprite(k);
            ++k;
        }

    }

    private final void reduceFrameDelay(int sprite) {
        if(this.spriteCmdPos[sprite] >= 3) {
            this.spriteCmdPos[sprite] -= 4;
        }

    }

    private final void addKeyframe(int sprite, int p1, int p2, int p3, int p4) {
        int pos = this.spriteCmdPos[sprite];
        int[] cmds = this.spriteCmds[sprite];
        if(pos < 12) {
            cmds[pos + 1] = p4;
            cmds[pos + 2] = p3;
            cmds[pos + 3] = p2;
            cmds[pos + 4] = p1;
            this.spriteCmdPos[sprite] = pos + 4;
        }

    }

    private final void addMoveCommand(int offset) {
        int spriteIndex = 0;
        short id = (short)this.scriptChars[offset];
        if (id > 0) {
            int k = 1;
            while (true) {
                if (k >= this.spriteCount) {
                    return;
                }
                if (this.spriteIds[k] == id) {
                    spriteIndex = k;
                    break;
                }
                k++;
            }
        }
        this.addKeyframe(spriteIndex, this.scriptChars[offset + 1], this.scriptChars[offset + 2], this.scriptChars[offset + 3], this.scriptChars[offset + 4]);
    }

    private final void setFrame(int sprite, int frameIndex) {
        this.animIndex[sprite] = frameIndex;
        int frame = this.spriteFrameSets[sprite][this.animSeqs[sprite][frameIndex]];
        this.spriteFrame[sprite] = frame;
    }

    private final void setAnimation(int sprite, int kind) {
        int dir = this.spriteDir[sprite];
        if(dir < 1) {
            dir = 1;
        }

        this.setAnimTable(sprite, this.seqTable[kind][dir - 1]);
    }

    private final void setAnimTable(int sprite, int[] seq) {
        if(this.animSeqs[sprite] != seq) {
            this.animSeqs[sprite] = seq;
            this.setFrame(sprite, 0);
        }

    }

    private final void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    private void setBit(int base, int bit, boolean set) {
        if(set) {
            this.scriptChars[base + (bit >> 4)] |= 1 << (bit & 15);
        } else {
            this.scriptChars[base + (bit >> 4)] &= ~(1 << (bit & 15));
        }

    }

    private final void updateSprite(int sprite) {
        int flag = 0;
        int cmdPos = this.spriteCmdPos[sprite];
        int[] cmds = this.spriteCmds[sprite];
        if(cmdPos < 0) {
            if(sprite == 1) {
                switch(this.pendingKey) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if(this.spriteDir[1] != this.pendingKey) {
                        this.spriteDir[sprite] = this.pendingKey;
                    }

                    if(this.canMove(1, this.pendingKey)) {
                        this.addKeyframe(1, 1, 3, 0, 0);
                        if(this.wallOffsetX != 0 || this.wallOffsetY != 0) {
                            this.addKeyframe(1, 1, 7, this.spriteX[1] + this.wallOffsetX >> 3, this.spriteY[1] + this.wallOffsetY >> 3);
                        }
                    } else {
                        this.setAnimation(1, 0);
                    }
                    break;
                default:
                    this.setAnimation(1, 0);
                }

                if(this.keyAction == 5) {
                    int hit = this.findCollision(1, this.spriteDir[1], true);
                    if(hit > 1) {
                        int hitValue = this.spriteValue[hit];
                        if(hitValue > 0) {
                            if((this.spriteFlags[hit] & 1) != 0) {
                                // turn the sprite to face the player
                                int newDir = (new int[]{0, 2, 1, 4, 3})[this.spriteDir[1]];
                                if(this.spriteDir[hit] != newDir) {
                                    this.spriteDir[hit] = newDir;
                                    flag = 1;
                                }
                            }

                            this.setAnimation(hit, 0);
                            this.pushValue(this.scriptPos);
                            this.scriptPos = hitValue;
                        }
                    }
                }
            } else if((this.spriteFlags[sprite] & 0xFF00) != 0x300) {
                int dir = this.spriteDir[sprite];
                switch(this.spriteFlags[sprite] & 254) {
                case 2:
                    int rnd = this.random.nextInt();
                    if((rnd & 15) < 4) {
                        this.addKeyframe(sprite, (rnd & 0x1F0) >> 4, 5, 0, 0);
                    } else if((rnd & 15) <= 2) {
                        this.addKeyframe(sprite, 1, 1, ((rnd & 0x300) >> 8) + 1, 0);
                    } else if(this.canMove(sprite, dir)) {
                        this.addKeyframe(sprite, 1, 3, 0, 0);
                    } else if(((rnd & 0xF000) >> 24) < 6) {
                        this.addKeyframe(sprite, 1, 1, ((rnd & 0x300) >> 8) + 1, 0);
                    } else {
                        this.setAnimation(sprite, 0);
                    }
                }
            }
        }

        int cmdIndex = this.spriteCmdPos[sprite];
        if(cmdIndex >= 3) {
            this.advanceAnimation(sprite);
            switch(cmds[cmdIndex - 1]) {
            case 1:
                this.spriteDir[sprite] = cmds[cmdIndex - 2];
                break;
            case 2:
                this.setAnimation(sprite, 0);
                break;
            case 3:
                this.setAnimation(sprite, 1);
                this.applyMove(sprite, 4);
                break;
            case 5:
                this.setAnimation(sprite, 0);
                break;
            case 6:
                this.spriteVisible[sprite] = cmds[cmdIndex - 2] == 1;
                break;
            case 7:
                this.spriteX[sprite] = (cmds[cmdIndex - 2] & 255) * 8;
                this.spriteY[sprite] = (cmds[cmdIndex - 3] & 255) * 8;
            }

            --cmds[cmdIndex];
            if(cmds[cmdIndex] <= 0) {
                this.reduceFrameDelay(sprite);
            }
        }

        if(sprite == 1 && this.moveLock == 0) {
            this.spriteX[0] = this.spriteX[1];
            this.spriteY[0] = this.spriteY[1];
        }

    }

    public final void run() {
        try {
            this.titleImage = Image.createImage("/tt.png");
        } catch (Exception e) {
        }

        if(!this.initialized) {
            this.initGame();
            this.initialized = true;
        }

        this.lastFrameMillis = System.currentTimeMillis();

        while(this.running) {
            long now = System.currentTimeMillis();
            if((now & 255L) < 200L) {
                this.random.setSeed(now ^ 0x12348675L);
            }

            if(!this.finished) {
                this.playTimeMillis += now - this.lastFrameMillis;
                this.lastFrameMillis = now;
                ++this.frameCounter;
            }

            this.renderFrame(this.graphics);
            this.flushGraphics();
            Thread.yield();

            while(System.currentTimeMillis() - now < 80L) {
                Thread.yield();
            }
        }

        MainMidlet.quit();
    }

    // Interprets script bytecode; returns true when the current frame should be shown before going on.
    private boolean runScript() {
        while(true) {
            l2:
            switch(this.scriptBytes[this.scriptPos]) {
            case 1: {
                int value = this.popValue();
                this.valueStack[this.valueStackTop] += value;
                break;
            }
            case 2: {
                int value = this.popValue();
                this.valueStack[this.valueStackTop] -= value;
                break;
            }
            case 11: {
                int value = this.popValue();
                this.valueStack[this.valueStackTop] <<= value;
                break;
            }
            case 12: {
                int value = this.popValue();
                this.valueStack[this.valueStackTop] >>= value;
                break;
            }
            case 13: {
                int value = this.popValue();
                this.valueStack[this.valueStackTop] >>>= value;
                break;
            }
            case 14:
                this.pushValue(0);
                break;
            case 15:
                this.pushValue(1);
                break;
            case 16:
                this.pushValue(-1);
                break;
            case 17:
                this.pushValue(this.scriptBytes[this.scriptPos + 1]);
                ++this.scriptPos;
                break;
            case 18:
                this.pushValue(this.readShortAt(this.scriptPos + 1));
                this.scriptPos += 2;
                break;
            case 19:
                this.pushValue(this.scriptChars[this.popValue()]);
                break;
            case 20: {
                int index = this.popValue();
                this.scriptChars[index] = (char)this.popValue();
                break;
            }
            case 21:
                this.pushValue(this.registerValue);
                break;
            case 22:
                this.registerValue = this.popValue();
                break;
            case 23:
                this.pushValue(this.valueStack[this.valueStackTop]);
                break;
            case 24:
                --this.valueStackTop;
                break;
            case 25:
                ++this.scriptPos;
                return false;
            case 26: {
                int subOp = this.scriptBytes[this.scriptPos + 1] & 255;
                ++this.scriptPos;

                try {
                    switch(subOp) {
                    case 1:
                        this.pushMenuPage(this.menuKindText, this.popValue());
                        ++this.scriptPos;
                        return false;
                    case 2:
                        this.pushMenuPage(this.menuKindText, this.popValue());
                        this.cursor = this.soundEnabled ? 0 : 1;
                        ++this.scriptPos;
                        return false;
                    case 4:
                        this.saveGame(this.popValue());
                        break l2;
                    case 5:
                        this.loadSave(this.popValue());
                        break l2;
                    case 6: {
                        int index = this.popValue();
                        char count = this.scriptChars[index];
                        this.portraitIndex = -1;
                        this.scrollOffset = 0;
                        this.panelWidth = this.screenWidth;
                        this.panelHeight = this.fontHeight * 3 + 8;
                        this.panelX = 0;
                        this.panelY = this.screenHeight - this.panelHeight;
                        this.linesPerPage = 3;
                        this.layoutText(this.scriptChars, index + 1, count, 232);
                        ++this.scriptPos;
                        this.pushState(5);
                        return true;
                    }
                    case 7:
                        this.setMusic(this.popValue());
                        break l2;
                    case 10: {
                        this.longTextIndex = this.popValue();
                        char count = this.scriptChars[this.longTextIndex];
                        this.layoutText(this.scriptChars, this.longTextIndex + 1, count, 232);
                        this.scrollOffset = 0;
                        this.pushState(7);
                        ++this.scriptPos;
                        return false;
                    }
                    case 13:
                        this.loadSprites(this.popValue());
                        break l2;
                    case 14:
                    case 18:
                        this.loadTiles(subOp == 14 ? 0 : 1, this.popValue());
                        break l2;
                    case 16:
                        this.loadTileSet(this.popValue());
                        break l2;
                    case 17:
                        this.addMoveCommand(this.popValue());
                        break l2;
                    case 19: {
                        this.spriteCount = 1;
                        this.spriteX[0] = 0;
                        this.spriteY[0] = 0;

                        for(int k = 0; k < 16; ++k) {
                            this.spriteOrder[k] = k;
                        }

                        this.pendingKey = 0;
                        break l2;
                    }
                    case 20:
                        this.pushValue(this.keyAction);
                        break l2;
                    case 21:
                        this.running = false;
                        return false;
                    case 24: {
                        int rangeBase = this.popValue();
                        int sprite = this.popValue();
                        int sx = this.spriteX[sprite];
                        int sy = this.spriteY[sprite];
                        if(sx >= (this.scriptChars[rangeBase] & 255) << 4 && sx <= (this.scriptChars[rangeBase + 1] & 255) << 4 && sy >= (this.scriptChars[rangeBase] & 0xFF00) >> 4 && sy <= (this.scriptChars[rangeBase + 1] & 0xFF00) >> 4) {
                            this.pushValue(1);
                            break l2;
                        }
                        this.pushValue(0);
                        break l2;
                    }
                    case 25: {
                        this.popValue();
                        break l2;
                    }
                    case 26:
                        this.stepCounter = 8;
                        this.pushState(10);
                        ++this.scriptPos;
                        return true;
                    case 27:
                        this.overlayMode = this.popValue();
                        if(this.overlayMode == 1) {
                            this.graphics.setClip(0, -24, this.screenWidth, 24);
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, -24, this.screenWidth, 12);
                            this.graphics.drawImage(this.titleImage, 0, -12, 0);
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.redrawPending = true;
                            break l2;
                        }

                        if(this.overlayMode == -1) {
                            this.splashLogo = null;
                            this.spLogo = null;
                            this.mobLogo = null;
                            this.graphics.setClip(0, -24, this.screenWidth, 24);
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, -24, this.screenWidth, 12);
                            this.graphics.drawImage(this.titleImage, 0, -12, 0);
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.introLimit = 368;
                            this.stepCounter = 0;
                            ++this.scriptPos;
                            return true;
                        }
                        break l2;
                    case 28:
                        this.soundEnabled = this.popValue() == 1;
                        break l2;
                    case 29: {
                        int data = this.popValue() & 0xFFFF;
                        this.pushMenuPage(this.popValue(), data);
                        ++this.scriptPos;
                        return false;
                    }
                    case 30: {
                        int bitIndex = this.popValue();
                        this.setBit(this.popValue(), bitIndex, true);
                        break l2;
                    }
                    case 31: {
                        int bitIndex = this.popValue();
                        this.setBit(this.popValue(), bitIndex, false);
                        break l2;
                    }
                    case 32: {
                        int bitIndex = this.popValue();
                        this.pushValue(this.isBitSet(this.popValue(), bitIndex) ? 1 : 0);
                        break l2;
                    }
                    case 33:
                    case 34: {
                        int end = this.popValue();
                        int start = this.popValue();
                        int base = this.popValue() & 0xFFFF;

                        for(int k = start; k <= end; ++k) {
                            this.setBit(base, k, subOp == 33);
                        }
                        break l2;
                    }
                    case 35: {
                        int listBase = this.popValue() & 0xFFFF;
                        int target = this.popValue() & 0xFFFF;
                        char count = this.scriptChars[listBase];
                        char mask = this.scriptChars[listBase + 1];
                        listBase += 2;

                        for(int k = 0; k < count; ++k) {
                            if(this.isBitSet(mask, k)) {
                                int entry = this.scriptChars[listBase + k];
                                char len = this.scriptChars[entry];
                                ++entry;
                                if(len < 4) {
                                    int missing = 4 - len;

                                    for(int m = 0; m < 4; ++m) {
                                        if(this.scriptChars[target + m] == 0) {
                                            --missing;
                                        }
                                    }

                                    if(missing != 0) {
                                        this.pushValue(-1);
                                        this.setMusic(2);
                                        break l2;
                                    }
                                }

                                int allFound = 1;
                                int charIndex = 0;

                            nextChar:
                                while(charIndex < len) {
                                    for(int slot = 0; slot < 4; ++slot) {
                                        if(this.scriptChars[target + slot] == this.scriptChars[entry + charIndex]) {
                                            ++charIndex;
                                            continue nextChar;
                                        }
                                    }

                                    allFound = 0;
                                    break;
                                }

                                if(allFound != 0) {
                                    for(int slot = 0; slot < 4; ++slot) {
                                        this.scriptChars[target + slot] = 0;
                                    }

                                    this.pushValue(k);
                                    this.setMusic(0);
                                    break l2;
                                }
                            }
                        }

                        this.pushValue(-1);
                        this.setMusic(2);
                        break l2;
                    }
                    case 36:
                        this.noticeTimer = 10;
                        this.noticeTextIndex = this.popValue() & 0xFFFF;
                        ++this.scriptPos;
                        return true;
                    case 37: {
                        int value = this.popValue();
                        this.collectedCount += value;
                        ++this.scriptPos;
                        return false;
                    }
                    case 38:
                        this.collectedCount = this.popValue();
                        ++this.scriptPos;
                        return false;
                    case 39:
                        this.pushValue(this.collectedCount);
                        break l2;
                    case 40: {
                        int value = this.popValue();
                        this.playTimeMillis = 0L;
                        this.clearBlock(value);
                        break l2;
                    }
                    case 41:
                        this.pushState(this.popValue());
                        ++this.scriptPos;
                        break;
                    case 42: {
                        this.popValue();
                        break l2;
                    }
                    default:
                        break l2;
                    }
                } catch (Exception e) {
                    break;
                }

                return true;
            }
            case 27:
                this.pushValue(this.scriptPos + 3);
                this.scriptPos = this.readShortAt(this.scriptPos + 1);
                continue;
            case 28:
                this.scriptPos = this.popValue();
                continue;
            case 31:
                this.scriptPos += this.readShortAt(this.scriptPos + 1);
                continue;
            case 32:
                if(this.popValue() != 0) {
                    this.scriptPos += this.readShortAt(this.scriptPos + 1);
                    continue;
                }

                this.scriptPos += 3;
                continue;
            case 33:
                if(this.popValue() == 0) {
                    this.scriptPos += this.readShortAt(this.scriptPos + 1);
                    continue;
                }

                this.scriptPos += 3;
                continue;
            case 38: {
                int count = this.scriptBytes[this.scriptPos + 1] & 255;
                int index = this.popValue();
                if(index >= 0 && index < count) {
                    this.scriptPos += this.readShortAt(this.scriptPos + (1 + index << 1));
                    continue;
                } else {
                    this.scriptPos += 1 + (count << 1);
                    continue;
                }
            }
            case 40:
                this.pushValue(this.scriptChars[this.popValue()] >> 8 & 255);
                break;
            case 41:
                this.pushValue(this.scriptChars[this.popValue()] & 255);
                break;
            case 42: {
                int index = this.popValue();
                this.scriptChars[index] = (char)(this.popValue() << 8 & 0xFF00 | this.scriptChars[index] & 255);
                break;
            }
            case 43: {
                int index = this.popValue();
                this.scriptChars[index] = (char)(this.popValue() & 255 | this.scriptChars[index] & 0xFF00);
            }
            }

            ++this.scriptPos;
        }
    }

    private final void saveGame(int offset) {
        RecordStore store = null;
        int newRecord = 0;

        try {
            try {
                store = RecordStore.openRecordStore("g", false);
            } catch (RecordStoreNotFoundException notFound) {
                store = RecordStore.openRecordStore("g", true);
                newRecord = 1;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeBoolean(this.soundEnabled);
            dataStream.writeInt(this.collectedCount);
            dataStream.writeLong(this.playTimeMillis);
            char count = this.scriptChars[offset];
            ++offset;

            for(int row = 0; row < count; ++row) {
                int entry = offset + (row << 1);
                int start = this.scriptChars[entry];
                char size = this.scriptChars[entry + 1];

                for(int k = 0; k < size; ++k) {
                    dataStream.writeShort(this.scriptChars[start + k]);
                }
            }

            if(newRecord != 0) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            } else {
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            }

            dataStream.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }
    }

    private void checkSounds() throws Exception {
        if(this.midiPaths == null) {
            return;
        }
    }

    private void startMidi(int track, int loops) {
        try {
            if(!this.soundEnabled) {
                return;
            }

            if(this.midiPlayer != null) {
                this.midiPlayer.close();
            }
            midiStream = this.getClass().getResourceAsStream(midiPaths[track]);
            this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
            this.midiPlayer.setLoopCount(loops);
            this.midiPlayer.prefetch();
            this.midiPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopMidi(int unused) {
        try {
            if(this.midiPlayer == null) {
                return;
            }

            this.midiPlayer.stop();
            this.midiPlayer.close();
            this.midiPlayer = null;
        } catch (Exception e) {
        }

    }
}
