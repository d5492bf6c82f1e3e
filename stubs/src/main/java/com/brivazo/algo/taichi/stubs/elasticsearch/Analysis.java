// Part of the stand-in for an Elasticsearch server, used by the SDK (taichi-sdk) and its tests.
package com.brivazo.algo.taichi.stubs.elasticsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the Elasticsearch stand-in used by the SDK (taichi-sdk) tests and runs: the built-in
 * analyzers the stand-in knows (standard, simple, whitespace, keyword, stop), used for text fields,
 * term vectors, the _analyze API and the suggesters.
 */
final class Analysis {

    static final class Token {
        final String term;
        final int start;
        final int end;
        final String type;
        int position;

        Token(String term, int start, int end, String type) {
            this.term = term;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "if", "in", "into", "is", "it", "no", "not",
            "of", "on", "or", "such", "that", "the", "their", "then", "there", "these", "they", "this", "to", "was",
            "will", "with"));

    private Analysis() {
    }

    /**
     * Runs a built-in analyzer; an unknown name is the caller's error.
     */
    static List<Token> analyze(String analyzer, String text) {
        switch (analyzer == null ? "standard" : analyzer) {
            case "standard":
                return custom("standard", Arrays.asList("lowercase"), text);
            case "simple":
                return custom("letter", Arrays.asList("lowercase"), text);
            case "whitespace":
                return custom("whitespace", new ArrayList<>(), text);
            case "keyword":
                return custom("keyword", new ArrayList<>(), text);
            case "stop":
                return custom("letter", Arrays.asList("lowercase", "stop"), text);
            default:
                throw new EsError(400, "illegal_argument_exception", "failed to find global analyzer [" + analyzer + "]");
        }
    }

    /**
     * A tokenizer followed by token filters, positions counted over the kept tokens (a removed stop
     * word still takes its position, as in Lucene).
     */
    static List<Token> custom(String tokenizer, List<String> filters, String text) {
        List<Token> tokens;
        switch (tokenizer == null ? "standard" : tokenizer) {
            case "standard":
                tokens = standard(text);
                break;
            case "letter":
                tokens = runs(text, true);
                break;
            case "whitespace":
                tokens = runs(text, false);
                break;
            case "keyword":
                tokens = new ArrayList<>();
                tokens.add(new Token(text, 0, text.length(), "word"));
                break;
            default:
                throw new EsError(400, "illegal_argument_exception", "failed to find global tokenizer under [" + tokenizer + "]");
        }
        for (int i = 0; i < tokens.size(); i++) {
            tokens.get(i).position = i;
        }
        List<Token> out = new ArrayList<>(tokens.size());
        for (Token token : tokens) {
            Token t = token;
            boolean keep = true;
            for (String filter : filters) {
                switch (filter) {
                    case "lowercase":
                        t = copy(t, t.term.toLowerCase(Locale.ROOT));
                        break;
                    case "uppercase":
                        t = copy(t, t.term.toUpperCase(Locale.ROOT));
                        break;
                    case "stop":
                        keep = keep && !STOP_WORDS.contains(t.term);
                        break;
                    default:
                        throw new EsError(400, "illegal_argument_exception", "failed to find global filter under [" + filter + "]");
                }
            }
            if (keep) {
                out.add(t);
            }
        }
        return out;
    }

    private static Token copy(Token t, String term) {
        Token c = new Token(term, t.start, t.end, t.type);
        c.position = t.position;
        return c;
    }

    /**
     * Word tokens as the standard tokenizer cuts them (UAX#29 in short): runs of letters, digits,
     * marks and "_", kept whole across "." and "'" between word characters, ":" between letters
     * and "," or ";" between digits; each ideograph is its own token.
     */
    private static List<Token> standard(String text) {
        List<Token> tokens = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            // Only Han ideographs are cut one per token; Hiragana, Katakana and Hangul fall into
            // ordinary runs typed <ALPHANUM> here, whereas Lucene's standard tokenizer types them
            // <HIRAGANA>, <KATAKANA> and <HANGUL>.
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                addRun(text, start, i, tokens);
                start = -1;
                tokens.add(new Token(text.substring(i, next), i, next, "<IDEOGRAPHIC>"));
            } else if (wordChar(cp) || (start >= 0 && next < text.length() && joins(text.codePointBefore(i), cp, text.codePointAt(next)))) {
                if (start < 0) {
                    start = i;
                }
            } else {
                addRun(text, start, i, tokens);
                start = -1;
            }
            i = next;
        }
        addRun(text, start, text.length(), tokens);
        return tokens;
    }

    private static boolean wordChar(int cp) {
        int type = Character.getType(cp);
        return Character.isLetterOrDigit(cp) || cp == '_' || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK;
    }

    private static boolean joins(int before, int cp, int after) {
        if (!wordChar(before) || !wordChar(after)) {
            return false;
        }
        if (cp == '.' || cp == '\'' || cp == '\u2019') {
            return true;
        }
        if (cp == ':') {
            return Character.isLetter(before) && Character.isLetter(after);
        }
        return (cp == ',' || cp == ';') && Character.isDigit(before) && Character.isDigit(after);
    }

    private static void addRun(String text, int start, int end, List<Token> tokens) {
        if (start < 0 || start >= end) {
            return;
        }
        String word = text.substring(start, end);
        // Runs with no letter or digit, and emoji, which are not word characters, yield no token
        // here, while Lucene's standard tokenizer emits emoji as <EMOJI> tokens.
        if (word.codePoints().noneMatch(Character::isLetterOrDigit)) {
            return;
        }
        String type = word.codePoints().anyMatch(Character::isLetter) ? "<ALPHANUM>" : "<NUM>";
        // A run is kept whole at any length, whereas Elasticsearch's standard tokenizer splits
        // tokens longer than its default max_token_length of 255.
        tokens.add(new Token(word, start, end, type));
    }

    /**
     * Maximal runs of letters (letters=true) or of non-whitespace characters.
     */
    private static List<Token> runs(String text, boolean letters) {
        List<Token> tokens = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean in = i < text.length()
                    && (letters ? Character.isLetter(text.charAt(i)) : !Character.isWhitespace(text.charAt(i)));
            if (in && start < 0) {
                start = i;
            } else if (!in && start >= 0) {
                tokens.add(new Token(text.substring(start, i), start, i, "word"));
                start = -1;
            }
        }
        return tokens;
    }

    /**
     * Optimal string alignment distance (transpositions count as one edit).
     */
    static int editDistance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
