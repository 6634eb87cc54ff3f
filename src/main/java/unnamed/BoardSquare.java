/*
 * Caches 32 square objects, created on the first lookup, and converts between their zero-based
 * index and the one-based text form; toSuit separately maps the characters '1' to '4' to the
 * numbers 1 to 4.
 */
package unnamed;

public final class BoardSquare
{

    private static void initSquares()
    {
        squares = new BoardSquare[32];
        for(int i = 0; i < 32; i++)
            squares[i] = new BoardSquare(i);

    }

    public static BoardSquare get(int index)
    {
        if(squares == null)
            initSquares();
        return squares[index];
    }

    /**
     * Each row holds eight squares: index 10 gives row 2, column 3, and prints as 11.
     */
    private BoardSquare(int index)
    {
        this.index = index;
        row = index / 8 + 1;
        column = index % 8 + 1;
    }

    public final String toString()
    {
        return Integer.toString(index + 1);
    }

    public static BoardSquare parse(String input)
    {
        return get(Integer.parseInt(input) - 1);
    }

    public static int toSuit(char c)
    {
        switch(c)
        {
        case 49: // '1'
            return 1;

        case 50: // '2'
            return 2;

        case 51: // '3'
            return 3;

        case 52: // '4'
            return 4;
        }
        throw new IllegalArgumentException();
    }

    private static BoardSquare squares[];
    public int index;
    public int row;
    public int column;
}
