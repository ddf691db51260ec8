package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineOutputTest {

    @Test
    void linesAreWholeAndTheLastOneComesOnClose() {
        List<String> lines = new ArrayList<>();
        LineOutput out = new LineOutput(lines::add);
        // The character is three bytes in UTF-8, written as one byte and then two.
        byte[] euro = "€".getBytes(StandardCharsets.UTF_8);
        // A character split across writes, a CRLF line end, and an autoflush print that must
        // not hand on half a line.
        out.write(euro, 0, 1);
        out.write(euro, 1, 2);
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        print.print(" one\r\ntw");
        print.print("o\nthr");
        // "thr" has no line end yet, so the autoflush hands nothing on.
        assertEquals(List.of("€ one", "two"), lines);
        out.close();
        // A second close must not hand "thr" on again.
        out.close();
        assertEquals(List.of("€ one", "two", "thr"), lines);
    }
}
