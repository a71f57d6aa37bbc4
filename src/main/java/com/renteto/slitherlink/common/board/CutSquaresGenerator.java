/*
 * Builds a puzzle grid from fixed text templates instead of generating it. The grid size chooses
 * one of four template tables and the game sequence chooses one entry from it. Each character
 * becomes zero, one or two faces (a square or right triangles) on a lattice of 1000 units per
 * cell, and their corner dots go through addDot with one shared set. The grid is built only after
 * every cell has been read. The class also overrides hit-testing for faces and edges, where
 * triangle centers go, face weights, cell size and aspect ratio. Both hit-test methods return null
 * until the grid is built.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

/**
 * Cut the squares generator.
 *
 * The levels are built from prefabricated templates, chosen by the game size.
 * Each template cell is a full square, a square cut into two triangles, or a single triangle.
 */
public class CutSquaresGenerator extends GameGrid {
    /**
     * Ten small templates, from 6 to 8 cells on each side. Each entry gives width, height, an
     * image name, and exactly width*height symbols read row by row. Every symbol is mapped through
     * SquareType.fromSymbol.
     */
    private static final Template[] smallLevels = {
            new Template(8, 8, "cut-squares-1-00-vert-square.png",
                    "...<>.....<OO>...<OOOO>.<OOOOOO>VOOOOOO7.VOOOO7...VOO7.....V7..."),
            new Template(8, 8, "cut-squares-1-01-two-squares.png",
                    "...<>....OZOONO..ZOOOON.<OOOOOO>VOOOOOO7.NOOOOZ..ONOOZO....V7..."),
            new Template(6, 6, "cut-squares-1-02-diamond-plate.png",
                    "OZOOOZZOOOZOOONOOOOOONOOOZOOOZZOOOZO"),
            new Template(7, 7, "cut-squares-1-03-spiral.png",
                    "OOOONOOOOZNONOOZOONONZOZOZOZNONZOZOONOOZOOOONZOOO"),
            new Template(8, 7, "cut-squares-1-04-leaning.png",
                    "..<>....OOOOO...OOOOO>..OOOOON>.OOOOONN>OOOOONN7OOOOOV7."),
            new Template(7, 7, "cut-squares-1-05-cut-out.png",
                    "OOO7...OO7.<OOOO><OOOOOONOOOOOOONOOOOOOONOOOOOOOV"),
            new Template(7, 7, "cut-squares-1-06-pattern-1.png",
                    "<O>.<O>OOOOOOOVOZONO7.OOOOO.<ONOZO>OOOOOOOVO7.VO7"),
            new Template(7, 7, "cut-squares-1-07-pattern-2.png",
                    "<NOOOZ>NZOOONZOOZONOOOOOOOOOOONOZOOZNOOOZNVZOOON7"),
            new Template(7, 8, "cut-squares-1-08-skyscrapers.png",
                    "..ZZZ....ZZZ....ZZOOOOOOZOOOOOOZOOOOOOZOOOOOOZOOOOOO.OOO"),
            new Template(7, 7, "cut-squares-1-09-rise-out.png",
                    "ZNNZZNNNONONONNNZZNNZZOZOZOZZNNZZNNNONONONNNZZNNZ")
    };
    /**
     * Ten medium templates, from 9 to 12 cells on each side, in the same row-major symbol format.
     */
    private static final Template[] mediumLevels = {
            new Template(11, 9, "cut-squares-2-00-cut-out.png",
                    "OOOOO7.....OOOO7......OOOO>..<OOOOOOOO><OOOOOOOOOONOOOOOOOOOOONOOOOOOOOOOONOOOOOOOOOOOVOOOOOOOOOO.V"),
            new Template(12, 12, "cut-squares-2-01-shifted.png",
                    ".....<OOOO7.....<OOOO7..OOOZOOOOZO..OOZOOOOZOO.<O7OOOOZOOO<O7.OOOZOOOZOO..OOZOOOZOO7..OZOOOZOO7...ZOOOZOOZ...<OOOZOOZO..<OOO7..<OO..OOO7..<OOO.."),
            new Template(10, 10, "cut-squares-2-02-spiral.png",
                    "OOOONOOOOOOOZNONOOOOOZOONONOOOZOZNONONOONONONONONOONONONONONOONONOOZOZOOONONZOZOOOOONOOZOOOOOOONZOOO"),
            new Template(10, 10, "cut-squares-2-03-diamond-plate.png",
                    "NOOONOOONOONOOONOOONOOOZOOOZOOOOZOOOZOOONOOONOOONOONOOONOOONOOOZOOOZOOOOZOOOZOOONOOONOOONOONOOONOOON"),
            new Template(10, 10, "cut-squares-2-04-borders.png",
                    "<NZNZNZNZ>NOOOOOOOOZZOOOZNOOONNOOZOONOOZZOZOOOONONNONOOOOZOZZOONOOZOONNOOONZOOOZZOOOOOOOONVZNZNZNZN7"),
            new Template(12, 11, "cut-squares-2-05-tilted-box.png",
                    "....<>.........<NN>.......<NNNN>....OOOOOONN>...OOOOOONNN>..OOOOOONNNN>.OOOOOONNNNN>OOOOOONNNNN7OOOOOONNNN7.OOOOOOVNN7..OOOOOO.V7..."),
            new Template(12, 10, "cut-squares-2-06-butterfly.png",
                    ".OOOO><OOOO..VNONOOZOZ7..<ONONZOZO>..ZNOOZNOOZN.<OONONZOZOO>VOOZOZNONOO7.NZOONZOONZ..VOZOZNONO7..<ZOZOONON>..OOOO7VOOOO."),
            new Template(9, 9, "cut-squares-2-07-rise-out.png",
                    "OZOZOZOZOZZNNZZNNZONONONONOZNNZZNNZZOZOZOZOZOZZNNZZNNZONONONONOZNNZZNNZZOZOZOZOZO"),
            new Template(10, 10, "cut-squares-2-08-diamond.png",
                    "...<NZ>.....<OZNO>...<OZOONO>.<OZOZNONO>NZOZOONONZZNONOOZOZNVONONZOZO7.VONOOZO7...VONZO7.....VZN7..."),
            new Template(10, 10, "cut-squares-2-09-snowflake.png",
                    ".<O>..<O>.<ONN><ZZO>ONONNZZOZOVNNNNZZZZ7.VNNNZZZ7..<ZZZNNN>.<ZZZZNNNN>OZOZZNNONOVOZZ7VNNO7.VO7..VO7.")
    };
    /**
     * Ten large templates, 12 to 19 cells wide and 15 to 20 cells high.
     */
    private static final Template[] largeLevels = {
            new Template(16, 16, "cut-squares-3-00-snowflake.png",
                    ".....<OOOO>.......<OOOZOONOOO>...<ZOZOOOOOONON>..OOZOZOOOONONOO..OZOZOOOOOONONO.<OOZOZOZNONONOO>OZOOOOZOONOOOONOOOOOOZOOOONOOOOOOOOOONOOOOZOOOOOONOOOONOOZOOOOZOVOONONONZOZOZOO7.ONONOOOOOOZOZO..OONONOOOOZOZOO..VNONOOOOOOZOZ7...VOOONOOZOOO7.......VOOOO7....."),
            new Template(19, 16, "cut-squares-3-01-cut-out.png",
                    "....<ONOOZO>..........<OZONZONO>........<OZOZOONON7.......<OZOZOZNON7.......<OZOZOZOON7........OZOZOZOZN7.....<>..NOZOZOZO7.....<NO>.ONOZOZOZ>....<NONO>OZONONONZ>..<NONONOZONONONOOZ><NONONOZONONONONZOZNONONOZOVONONONOOZOZNZOZONO.VONONONZOZOZNZOZON..VONONOOZOZO7VZOZO...VONOZNOZO7..VZO7....VOZOONO7....V7."),
            new Template(16, 16, "cut-squares-3-02-butterfly.png",
                    ".<O>........<O>.<OOO>..<>..<OOO>OZNNO><OO><OZZNOONONNOOZNOOZZOZOVONONNONZOZZOZO7.VONZZOZNONNZO7...VOOOZOONOOO7.....VOZOOOONO7......<ONOOOOZO>.....<OOONZNZOOO>...<OZOOZNZNOONO>.<OZOOONOOZOOONO>OZOZZOONZOONNONOONZZO7VOO7VONNZOONZO7..V7..VONZOVOO7........VOO7"),
            new Template(12, 20, "cut-squares-3-03-rushnyk.png",
                    "<><><><><><>OOOOOOOOOOOOZNZNZNZNZNZNOOOOOOOOOOOOZOZNONZOZNONOZZNNOOZZNNOZZNZNNZZNZNNNNZNZZNNZNZZONNZZOONNZZONONZOZNONZOZOOOOOOOOOOOONZNZNZNZNZNZOOOOOOOOOOOOOZNOOZNOOZNOZZNNZZNNZZNNNNZZNNZZNNZZONZOONZOONZOOOOOOOOOOOOONZNZNZNZNZNZ7V7V7V7V7V7V"),
            new Template(19, 18, "cut-squares-3-04-five-squares.png",
                    "...<>........<>......<ZN>......<ZN>....<ZOONNOOOOZZOON>..<ZOOOONNOOZZOOOON>.VNOOOOZZOONNOOOOZ7..VNOOZZOZNONNOOZ7....NNZZOZZNNONNZZ.....ONZOZZOONNONZO.....OOOZZOOOONNOOO.....OOONNOOOOZZOOO.....OZNONNOOZZOZNO.....ZZNNONNZZOZZNN....<ZOONNONZOZZOON>..<ZOOOONNOOZZOOOON>.VNOOOOZZOONNOOOOZ7..VNOOZZOOOONNOOZ7....VNZ7......VNZ7......V7........V7...."),
            new Template(18, 18, "cut-squares-3-05-spirals.png",
                    "...<OO>....<OO>.....<OZNO>..<OZNO>...<OZOONO><OZOONO>.<OZOZNONOOZOZNONO>OZOZOZOZOONONONONOONONOOZOZNONOOZOZOVONONZOZZNNONZOZO7.VONOOZZZNNNOOZO7...VONZZZOONNNZO7....<OZNNNOOZZZNO>...<OZOONNNZZZOONO>.<OZOZNONNZZOZNONO>OZOZOONONZOZOONONOONONONONOOZOZOZOZOVONONZOZOONONZOZO7.VONOOZO7VONOOZO7...VONZO7..VONZO7.....VOO7....VOO7..."),
            new Template(16, 16, "cut-squares-3-06-checkerboard.png",
                    "OOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOO"),
            new Template(18, 18, "cut-squares-3-07-clover.png",
                    "....<O>....<O>.......<OOO>..<OOO>.....<OOZOO..OONOO>...<OOZOOO><OOONOO>.<OOZOOZOOOONOONOO>OOZOOZOOOOOONOONOOVOOOZOOZOONOONOOO7.VOOOOZOOOONOOOO7....VOOOOZNOOOO7......<OOOONZOOOO>....<OOOONOOOOZOOOO>.<OOONOONOOZOOZOOO>OONOONOOOOOOZOOZOOVOONOONOOOOZOOZOO7.VOONOOO7VOOOZOO7...VOONOO..OOZOO7.....VOOO7..VOOO7.......VO7....VO7...."),
            new Template(15, 15, "cut-squares-3-08-rise-out.png",
                    "ZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZ"),
            new Template(18, 18, "cut-squares-3-09-rhombus.png",
                    "......<NOOZ>...........<ZONZON>.........<ZOZZNNON>.......<ZZZZOONNNN>.....<ZZZZOZNONNNN>...<ZZZZOZZNNONNNN>.<ZOZZOOOZNOOONNON>NOZZOZOZOONONONNOZONZOZZZOOOONNNONZOOZNONNNOOOOZZZOZNOZONNONONOOZOZOZZONVNONNOOONZOOOZZOZ7.VNNNNONNZZOZZZZ7...VNNNNONZOZZZZ7.....VNNNNOOZZZZ7.......VNONNZZOZ7.........VNOZNOZ7...........VZOON7......")
    };
    /**
     * Ten huge templates, 20 to 32 cells wide and 22 to 30 cells high.
     */
    private static final Template[] hugeLevels = {
            new Template(28, 28, "cut-squares-4-00-clover.png",
                    "......<O>..........<O>...........<OOO>........<OOO>.........<OOZOO........OONOO>.......<OOZOOO>......<OOONOO>.....<OOZOOZOO......OONOONOO>...<OOZOOZOOO>....<OOONOONOO>.<OOZOOZOOZOO....OONOONOONOO>OOZOOZOOZOOO>..<OOONOONOONOOVOOOZOOZOOZOO..OONOONOONOOO7.VOOOOZOOZOOO><OOONOONOOOO7....VOOOOZOOZOOOONOONOOOO7........VOOOOZOOOOOONOOOO7............VOOOOZOONOOOO7................VOOOOOOOO7..................<OOOOOOOO>................<OOOONOOZOOOO>............<OOOONOOOOOOZOOOO>........<OOOONOONOOOOZOOZOOOO>....<OOOONOONOOO7VOOOZOOZOOOO>.<OOONOONOONOO..OOZOOZOOZOOO>OONOONOONOOO7..VOOOZOOZOOZOOVOONOONOONOO....OOZOOZOOZOO7.VOONOONOOO7....VOOOZOOZOO7...VOONOONOO......OOZOOZOO7.....VOONOOO7......VOOOZOO7.......VOONOO........OOZOO7.........VOOO7........VOOO7...........VO7..........VO7......"),
            new Template(26, 26, "cut-squares-4-01-rhombus.png",
                    ".........<NOOOOZ>.................<ZONOOZON>...............<ZOZONZONON>.............<ZZZOZZNNONNN>...........<OZOZZZOONNNONO>.........<ZZZZZZOZNONNNNNN>.......<OZZZOZOZZNNONONNNO>.....<ZZZZZZOOZOONOONNNNNN>...<ZZOZOZOOZOOOONOONONONN>.<ZOZZZZOOOOZOONOOOONNNNON>NOZOZZOOZOZOZNONONOONNONOZONOZZOZZOZOOOOOONONNONNOZOOONZOZZOOOZOOOONOOONNONZOOOOZNONNOOONOOOOZOOOZZOZNOOOZONNONNONOOOOOOZOZZOZZONOZONONNOONONONZOZOZOOZZOZONVNONNNNOOOONOOZOOOOZZZZOZ7.VNNONONOONOOOOZOOZOZOZZ7...VNNNNNNOONOOZOOZZZZZZ7.....VONNNONONNZZOZOZZZO7.......VNNNNNNONZOZZZZZZ7.........VONONNNOOZZZOZO7...........VNNNONNZZOZZZ7.............VNONOZNOZOZ7...............VNOZOONOZ7.................VZOOOON7........."),
            new Template(29, 28, "cut-squares-4-02-spirals.png",
                    ".......<>..........................<OO>........................<OZNO>..........<>..........<OZOONO>........<OO>........<OZOZNONO>......<OZNO>......<OZOZOONONO>....<OZOONO>....<OZOZOZNONONO>..<OZOZNONO>..<OZOZOZOONONONO><OZOZOONONO>.VONONONONZOZOZOZOZOZOZNONONO>.VONONONOOZOZOZOZOZOZOZOZOZO7..VONONONZOZOZOONONONOOZOZO7....VONONOOZOZOZNONONONZOZO7......VONONZOZOZOONONONOOZO7........VONOOZOZOZNONONONZO7..........NONZOZOZOONONONOO7...........ONOOZOZOZOZOZOON7............OONZNONONZOZOZNO>............OOZOONONOOZOZOONO>...........OZOZNONONZOZOZNONO>..........ZOZOONONOOZOZOONONO>........<OZOZOZOZOZOZOZNONONO>.......VONONZOZOZNONONOOZOZO7........NONOOZOZOONONONZOZO7.........ONONZOZOOOONONOOZO7..........OONOOZOOOOOONONZO7...........OOONZOOOOOOOONOO7............OOOOOOOOOOOOOONZ.............OOOOOOOOOOOOOOOO......."),
            new Template(20, 30, "cut-squares-4-03-rushnyk.png",
                    "><><><><><><><><><><ZNZNZNZNZNZNZNZNZNZNOOOOOOOOOOOOOOOOOOOOOZOOZNOONOOZOOZNOONOZZOZNZNONNZZOZNZNONNZOZNZNZNONZOZNZNZNONOZNZOONZNOOZNZOONZNOONZNOOZNZOONZNOOZNZONONZNZNZOZNONZNZNZOZNNONZNZOZZNNONZNZOZZONOONZOOZOONOONZOOZOOOOOOOOOOOOOOOOOOOOOZNZNZNZNZNZNZNZNZNZNOOOOOOOOOOOOOOOOOOOOZOZNONOZOZNONOZOZNONOZZNNOOOZZNNOOOZZNNOZZNZNNOZZNZNNOZZNZNNNNZNZZONNZNZZONNZNZZONNZZOOONNZZOOONNZZONONZOZONONZOZONONZOZOOOOOOOOOOOOOOOOOOOONZNZNZNZNZNZNZNZNZNZOOOOOOOOOOOOOOOOOOOOOZNOOZNOOZNOOZNOOZNOZZNNZZNNZZNNZZNNZZNNNNZZNNZZNNZZNNZZNNZZONZOONZOONZOONZOONZOOOOOOOOOOOOOOOOOOOOONZNZNZNZNZNZNZNZNZNZ7V7V7V7V7V7V7V7V7V7V"),
            new Template(26, 26, "cut-squares-4-04-snowflake.png",
                    "..........<OOOO>................<OOOONOOZOOOO>.........<OOOZOONONZOZOONOOO>.....<OZOOOOOONOOZOOOOOONO>....OZOOZOZOOOOOOOONONOONO....OOOZOOOOZOZNONOOOONOOO...<OOZOOZNONONZOZOZNOONOO>..OZOOOZOONONOOZOZOONOOONO..OOOZONOOZOOOOOONOOZONOOO..OOOOOONZOOZOONOONZOOOOOO.<ONOOZNOOOZOOOONOOOZNOOZO>ONONOOONOZOZOONONOZOOOZOZOOONOOZNOOOOONZOOOOOZNOOZOOOOZOONZOOOOOZNOOOOONZOONOOOZOZOOOZONONOOZOZONOOONONOVOZOONZOOONOOOOZOOONZOONO7.OOOOOOZNOONOOZOOZNOOOOOO..OOONOZOONOOOOOOZOONOZOOO..ONOOONOOZOZOONONOOZOOOZO..VOONOONZOZOZNONONZOOZOO7...OOONOOOONONZOZOOOOZOOO....ONOONONOOOOOOOOZOZOOZO....VONOOOOOOZOONOOOOOOZO7.....VOOONOOZOZNONOOZOOO7.........VOOOOZOONOOOO7................VOOOO7.........."),
            new Template(23, 23, "cut-squares-4-05-rise-out.png",
                    "ZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNO"),
            new Template(28, 28, "cut-squares-4-06-six-boxes.png",
                    ".............<>...............OOOOOOOOO.<NZ>.OOOOOOOOO....OOOOOOOOO<NZNZ>OOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO........<NZNZNZNZNZNZNZ>...........<NZNZNZNZNZNZNZNZ>........OOOOOOOOOZNZNOOOOOOOOO......OOOOOOOOONZNZOOOOOOOOO.....<OOOOOOOOOZNZNOOOOOOOOO>...<NOOOOOOOOONZNZOOOOOOOOOZ>.<NZOOOOOOOOOZNZNOOOOOOOOONZ>VZNOOOOOOOOONZNZOOOOOOOOOZN7.VZOOOOOOOOOZNZNOOOOOOOOON7...VOOOOOOOOONZNZOOOOOOOOO7.....OOOOOOOOOZNZNOOOOOOOOO......OOOOOOOOONZNZOOOOOOOOO........VZNZNZNZNZNZNZNZN7...........VZNZNZNZNZNZNZN7........OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOOVZNZN7OOOOOOOOO....OOOOOOOOO.VZN7.OOOOOOOOO...............V7............."),
            new Template(28, 28, "cut-squares-4-07-five-squares.png",
                    ".....<>..............<>.........<OO>............<OO>.......<ZZNN>..........<ZZNN>.....<ZOOOONNOOOOOOOOZZOOOON>...<ZOOZOZONNOONZOOZZONONOON>.<OZOZOZOONONOOOOZOZOONONONO>VONOOZOZOZOZOZNONONONONOOZO7.VNOZOZOOZZOZOONONNOONONOZ7...VNOOOOZZOZOZNONONNOOOOZ7.....NNNZZZOOOZOONOOONNNZZZ......ONOOZOOOZZZNNNOOONOOZO......OONZOZOZZOOOONNONONZOO......OOOOZOZZONOOZONNONOOOO......ONOZOZOZOONZOONONONOZO......OZONONONOOZNOOZOZOZONO......OOOONONNOZOONOZZOZOOOO......OOZNONONNOOOOZZOZOZNOO......OZOONOOONNNZZZOOOZOONO......ZZZNNNONONOOZOOOZZZNNN.....<ZOOOONNONONZOZOZZOOOON>...<ZONONOONNONOOZOZZOOZOZON>.<OZOONONONONONZOZOZOZOZOONO>VONONONOOZOZOOOONONOOZOZOZO7.VNOONONOZZOOZNOONNOZOZOOZ7...VNOOOOZZOOOOOOOONNOOOOZ7.....VNNZZ7..........VNNZZ7.......VOO7............VOO7.........V7..............V7....."),
            new Template(25, 27, "cut-squares-4-08-glass.png",
                    ".<OOOZOZ>....<OOOZOOZOZ>.<OZOZOOZOZOZOZOZOOZZOZZO.ZOZZZZZOZOZZZOZZOZZZOZOO.OZOZZOZOOZZZZOZZOZZOZZZZ>OOZOOZZOZZOZOZOZZOZZOZZOOVOOZZZOZOZZZZOZOZZOOOZZZO.VZOZZOOZZZOZOZZZOZZZZOZZ..OZOOZZOOZZZZZZZOZOZZZOO.<OOZZZOOZZOZZOZZZOZOZZZ7.OOZZZZZZOOZOZZOZZOZZZZO..OZZOZZZOOZZZZZZZOZZOZZO..VOOZZOZZOOZZOOOOZOZZZZ7...ZOOZZZOOZZZZOZZZZZZOO....OOZOZZZZOZOZZOZZOZOZO...<ZZOZOZOOZOZZZZZZZZZZO...OOZOOZZZOZZOZZOZOZOZOZ>..OZOZZZOOZZOZZZZZZOZOZOZ>.ZOZOZZOZOOZOZZZOZOZZZZOO.OZZZZOZOZZOZOOOZOZZOZZZZ<OZZZOOOZZOZOZZZZZOOOZZOOOZOOZZOZOOZZZOZZZZZOZZOZZZZOZZOZZZZOZZZZOZZOZOZOZOOOZOZOZZOZZZZZZOZZZZZOZZZVZOZOOOZZOZOZZOZZOZZZOZOZ.VOOZOZZZZOOZOZZOZZZOZOZ7..VZOZOOZZOZZZOOOZOZOZZO.........VOZOOO7...VOZOO7."),
            new Template(32, 22, "cut-squares-4-09-infinity.png",
                    "....<OOOOO>..........<OOOOO>......<OZZOZOON>........<ZOZOONNO>...<ZZZZZOONONO>....<OZOZOONNNNN>..OZOZZZZONNOON>..<ZZZZOOONNNONO.<ZZZOZZOOONNOOO..OZZOZZOOONONNN>OZZZZOOOONOONON>.VOZZZOOOOONNNNOOOZZO7...VNONNON>.VOZZ7...VONNOOOZOZO.....VNONOOO..VO7.....ONONOOOZOO......OOONON>.........OONOOOZOZO......VNONNON>........ONONOONZOO.......VNONOOO........OONZOOZNOO........OOONON>.......OOZNOONONO........VNONNON>......OZOZOOONOO.........VNONNOO......OOZOOONONO.....<O>..OOONON>.....OZOZOOONNO>...<ZZO>.VNONNON>...<OZZOOONNNNOOOOOZZZO>.VNONOONOOOOZZZZOVNNNONOOOZZOZZO..OOONNOOOZZOZZZ7.ONONNNOOOZZZZ7..VNOONNOZZZZOZO..VNNNNNOOZOZO7....VONONOOZZZZZ7...VONNOOZOZ7........VNOOZOZZO7......VOOOOO7..........VOOOOO7....")
    };

    /**
     * Create a new puzzle grid.
     *
     * @param gameParams game parameters to build
     * @throws GameCreationException in case the grid cannot be built from the parameters.
     */
    public CutSquaresGenerator(GameParams gameParams) throws GameCreationException {
        // The superclass constructor runs first, so params is already set when gridSize is read
        // below.
        super(gameParams);
        // One set is passed to every addDot call for the whole grid, so all cells work with the
        // same collection. Because it is a TreeSet with no comparator, Dot must be Comparable.
        TreeSet<Dot> addedDots = new TreeSet<>();
        Template level;
        // The sequence cycles through the table for its size. For example, sequence 13 with ten
        // small templates picks smallLevels[3], and sequence 10 wraps back to smallLevels[0].
        switch (params.gridSize) {
            case SMALL:
                level = smallLevels[(int) (gameParams.sequence % smallLevels.length)];
                break;
            case MEDIUM:
                level = mediumLevels[(int) (gameParams.sequence % mediumLevels.length)];
                break;
            case LARGE:
                level = largeLevels[(int) (gameParams.sequence % largeLevels.length)];
                break;
            case HUGE:
                level = hugeLevels[(int) (gameParams.sequence % hugeLevels.length)];
                break;
            default:
                throw new GameCreationException("Size " + gameParams.gridSize + " is not implemented");
        }
        // Guards the row-major indexing used below: an 8×7 template must supply exactly 56
        // symbols.
        check(level.data.length() == level.width * level.height,
                "DSquare data error for " + params);

        for (int y = 0; y < level.height; y++) {
            for (int x = 0; x < level.width; x++) {
                // Each cell covers a 1000×1000 square of integer coordinates. Cell (3,2) runs from
                // (3000,2000) to (4000,3000), so neighbouring cells produce Dot objects with equal
                // coordinates along shared sides.
                int startX = x * 1000;
                int startY = y * 1000;
                int endX = startX + 1000;
                int endY = startY + 1000;
                // The index is y*width+x. In an 8-wide template, cell (3,2) reads character 19.
                SquareType sym = SquareType.fromSymbol(level.data.charAt(y * level.width + x));
                Face face;
                switch (sym) {
                    // Empty cells add no face and no dot, which leaves holes and jagged outlines
                    // in the shape.
                    case DSQ_EMPTY:
                        continue;
                    // A whole square: one four-sided face with its corners in the order top-left,
                    // top-right, bottom-right, bottom-left, where top means startY.
                    case DSQ_BOX_O:
                        face = new Face(4);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        break;
                    // The square is cut along the diagonal from top-right to bottom-left into two
                    // triangles. Both triangles hold that diagonal's two end dots.
                    case DSQ_BOX_Z:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        break;
                    // The square is cut along the diagonal from top-left to bottom-right. The
                    // first triangle holds the lower-left half and the second holds the
                    // upper-right half.
                    case DSQ_BOX_N:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        break;
                    // A lone triangle at the top-left corner. The rest of the cell stays empty.
                    case DSQ_TRI_TLZ:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        break;
                    // A lone triangle at the bottom-right corner.
                    case DSQ_TRI_BRZ:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        break;
                    // A lone triangle at the top-right corner.
                    case DSQ_TRI_TRN:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        break;
                    // A lone triangle at the bottom-left corner.
                    case DSQ_TRI_BLN:
                        face = new Face(3);
                        faces.add(face);
                        addDot(new Dot(startX, startY), face, addedDots);
                        addDot(new Dot(endX, endY), face, addedDots);
                        addDot(new Dot(startX, endY), face, addedDots);
                        break;
                    // Reached by DSQ_DIA_Z and DSQ_DIA_N, whose symbols parse but have no
                    // construction case. An unknown character never gets here, because fromSymbol
                    // turns it into DSQ_EMPTY.
                    default:
                        throw new GameCreationException("Diagonal '" + sym + "' not supported at " +
                                x + "," + y + ", level #" + gameParams);
                }
            }
        }
        // Runs only after every face and dot from the template has been registered.
        super.build();
    }

    /**
     * Perpendicular distance from a point to the infinite line through the edge's two dots: |dy*x
     * - dx*y + x2*y1 - y2*x1| divided by the edge length. For an edge from (0,0) to (1000,0) and
     * the point (500,120), the numerator is |0 - 1000*120| = 120000, which divided by 1000 gives
     * 120. The result does not depend on whether the point lies between the dots.
     */
    private static double distanceToEdge(double x, double y, Edge edge) {
        double l2 = (edge.dot2.posY - edge.dot1.posY) * (edge.dot2.posY - edge.dot1.posY) +
                (edge.dot2.posX - edge.dot1.posX) * (edge.dot2.posX - edge.dot1.posX);
        // Turns the squared length into the real length, so that the result is in coordinate
        // units.
        l2 = Math.sqrt(l2);
        return Math.abs((edge.dot2.posY - edge.dot1.posY) * x -
                (edge.dot2.posX - edge.dot1.posX) * y +
                edge.dot2.posX * edge.dot1.posY - edge.dot2.posY * edge.dot1.posX) / l2;
    }

    @Override
    public float faceWeight(Face face) {
        // Faces with fewer than four sides (every triangle here) get 0.5. Full squares get 0.7.
        return face.sides < 4 ? 0.5f : 0.7f;
    }

    @Override
    public Face findNearestFace(long posX, long posY) {
        // Returns null before the grid is built, because face centers and the face list are not
        // final until then.
        if (!built)
            return null;
        Face res = null;
        long result = 0;
        int n = faces.size();
        for (int i = 0; i < n; i++) {
            Face face = faces.get(i);
            // Compares the tap position with the face center that computeFaceCenter gave it. For a
            // triangle, that is the point placed toward its right-angle corner.
            long dist = distSquared(posX, posY, face.centerX, face.centerY);
            // Only faces whose distSquared value is below 1000 * 200 = 200000 count. Taps far from
            // every center return null.
            if (dist < 1000 * 200) {
                // The strict less-than keeps the earliest face in list order when two distances
                // are equal.
                if (res == null || dist < result) {
                    res = face;
                    result = dist;
                }
            }
        }
        return res;
    }

    @Override
    public Edge findNearestEdge(long posX, long posY) {
        if (!built)
            return null;
        Edge res = null;
        double result = 0;
        int n = edges.size();
        for (int i = 0; i < n; i++) {
            Edge edge = edges.get(i);
            // lineLen, dist1 and dist2 all come from distSquared, so they are squared quantities
            // on the same scale.
            long lineLen = distSquared(edge.dot1.posX, edge.dot1.posY, edge.dot2.posX, edge.dot2.posY);
            long dist1 = distSquared(edge.dot1.posX, edge.dot1.posY, posX, posY);
            long dist2 = distSquared(edge.dot2.posX, edge.dot2.posY, posX, posY);
            // With squared distances, dist1 + dist2 < lineLen holds only when the point lies
            // strictly inside the circle whose diameter is the edge. This drops points beyond
            // either end. For the edge (0,0)-(1000,0): the point (500,100) gives 260000 + 260000 <
            // 1000000 and is kept, while the point (1100,0) gives dist1 = 1210000 and is skipped.
            if (dist1 + dist2 >= lineLen) continue;
            // A cheap pre-filter before the square root in distanceToEdge: at least one endpoint's
            // distSquared value must be below 4000000.
            if (dist1 < 4000 * 1000 || dist2 < 4000 * 1000) {
                double dist = distanceToEdge(posX, posY, edge);
                // Accepts edges whose perpendicular distance is under 180 units and keeps the
                // closest one. On equal distances, the earlier edge in the list wins.
                if (dist < 180 && (res == null || dist < result)) {
                    res = edge;
                    result = dist;
                }
            }
        }
        return res;
    }

    @Override
    protected void computeFaceCenter(Face face) {
        // Squares and any face with four or more sides use the base center. Only triangles get the
        // custom placement below.
        if (face.sides >= 4) {
            super.computeFaceCenter(face);
            return;
        }
        // Look for the two axis-aligned edges of the triangle.
        Edge edge1 = null;
        Edge edge2 = null;
        // Every triangle built by the constructor has two sides along the grid lines and a
        // diagonal hypotenuse. This loop picks out those two legs.
        for (int i = 0; i < face.sides; i++) {
            Edge edge = face.edges.get(i);
            // A side counts as axis-aligned when its dots share an X (vertical) or a Y
            // (horizontal). The diagonal fails both tests.
            if (edge.dot1.posX == edge.dot2.posX || edge.dot1.posY == edge.dot2.posY) {
                if (edge1 == null)
                    edge1 = edge;
                else {
                    edge2 = edge;
                    break;
                }
            }
        }
        // If the loop did not find two axis-aligned sides, the custom corner logic cannot apply.
        if (edge1 == null || edge2 == null) {
            // Otherwise fall back to the default center.
            super.computeFaceCenter(face);
            return;
        }
        // Find the corner shared by both edges
        Dot dot1, dot2, dot3; // dot2 is the main corner
        // Finds the dot the two legs share, which is the right-angle corner, by comparing object
        // references. The edges must therefore hold the same Dot instances. The final else assumes
        // edge1.dot2 and edge2.dot2 match.
        if (edge1.dot1 == edge2.dot1) {
            dot2 = edge1.dot1;
            dot1 = edge1.dot2;
            dot3 = edge2.dot2;
        } else if (edge1.dot2 == edge2.dot1) {
            dot2 = edge1.dot2;
            dot1 = edge1.dot1;
            dot3 = edge2.dot2;
        } else if (edge1.dot1 == edge2.dot2) {
            dot2 = edge1.dot1;
            dot1 = edge1.dot2;
            dot3 = edge2.dot1;
        } else {
            dot2 = edge1.dot2;
            dot1 = edge1.dot1;
            dot3 = edge2.dot1;
        }

        // Center between the points 55% along each edge from the main corner
        long toDot1X = dot2.posX + (long) (0.55f * (dot1.posX - dot2.posX));
        // The float product is cut toward zero by the long cast, for example 0.55f * -1000 gives
        // -550.
        long toDot1Y = dot2.posY + (long) (0.55f * (dot1.posY - dot2.posY));
        long toDot3X = dot2.posX + (long) (0.55f * (dot3.posX - dot2.posX));
        long toDot3Y = dot2.posY + (long) (0.55f * (dot3.posY - dot2.posY));
        // The center is the midpoint of the two 55% points. For corner (0,0) with legs to (1000,0)
        // and (0,1000), the points are (550,0) and (0,550), so the center is (275,275), closer to
        // the right angle than the centroid (333,333).
        face.centerX = (toDot1X + toDot3X) / 2;
        face.centerY = (toDot1Y + toDot3Y) / 2;
    }

    @Override
    protected void initSize() {
        // Sets the cell width for each size. The shown values stay close to the shorter side of
        // the smallest template in each table (6, 9, 12, 20), but they are not taken from the
        // template chosen.
        switch (params.gridSize) {
            case SMALL:
                cellWidth = 7;
                break;
            case MEDIUM:
                cellWidth = 10;
                break;
            case LARGE:
                cellWidth = 16;
                break;
            case HUGE:
                cellWidth = 25;
                break;
            // An unknown size leaves cellWidth as it was. The line after the switch still copies
            // it into cellHeight.
            default:
                break;
        }
        // Cells are square: the height always equals the width chosen above.
        cellHeight = cellWidth;
    }

    @Override
    public float getAspectRatio() {
        // A fixed value for every size and template, so it does not follow the chosen template's
        // width and height.
        return 0.8f;
    }

    /**
     * A holder for one template. data must hold width*height symbols in row-major order, which the
     * constructor checks before it reads the data.
     */
    private static class Template {
        int width;
        int height;
        String name;
        String data;

        Template(int width, int height, String name, String data) {
            this.width = width;
            this.height = height;
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Maps each template character to a cell shape. BOX values fill the whole cell with one or two
     * faces, and TRI values fill one corner triangle. In the BOX names, Z marks the top-right to
     * bottom-left cut and N the top-left to bottom-right cut.
     */
    enum SquareType {
        DSQ_EMPTY('.'),
        DSQ_BOX_O('O'),
        DSQ_BOX_Z('Z'),
        DSQ_BOX_N('N'),
        DSQ_TRI_TLZ('7'),
        DSQ_TRI_BRZ('<'),
        DSQ_TRI_TRN('V'),
        DSQ_TRI_BLN('>'),
        /**
         * The two DIA constants parse, but the grid constructor has no case for them and throws
         * GameCreationException if either appears in a template.
         */
        DSQ_DIA_Z('/'),
        DSQ_DIA_N('^');

        char symbol;

        SquareType(char symbol) {
            this.symbol = symbol;
        }

        /**
         * A linear scan over all ten constants. The first constant with a matching symbol wins,
         * and all symbols are distinct.
         */
        static SquareType fromSymbol(char s) {
            for (SquareType sym : values()) {
                if (sym.symbol == s)
                    return sym;
            }
            // Any character not in the table, including a typo in template data, becomes an empty
            // cell instead of causing an error.
            return DSQ_EMPTY;
        }
    }
}
