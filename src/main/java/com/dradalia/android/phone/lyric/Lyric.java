package com.dradalia.android.phone.lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An LRC lyric as time-stamped sentences, in time order: each from its time tag to the next
 * sentence's, the last to the end of the track. Text without time tags gives one sentence.
 */
public class Lyric {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

    /** One line of the lyric, shown from fromTime to toTime (ms). */
    public static class Sentence implements Comparable<Sentence> {
        public final String content;
        public final long fromTime;
        public long toTime;

        Sentence(String content, long fromTime) {
            this.content = content;
            this.fromTime = fromTime;
        }

        public int compareTo(Sentence other) {
            return Long.compare(fromTime, other.fromTime);
        }
    }

    public List<Sentence> list = new ArrayList<Sentence>();

    public Lyric(String lrc, PlayListItem item) {
        setLyric(lrc, item);
    }

    public void setLyric(String lrc, PlayListItem item) {
        List<Sentence> sentences = new ArrayList<Sentence>();
        if (lrc != null) {
            for (String line : lrc.split("\\r?\\n")) {
                Matcher m = TIME_TAG.matcher(line);
                int end = 0;
                List<Long> times = new ArrayList<Long>();
                while (m.find() && m.start() == end) {
                    String frac = m.group(3) == null ? "0" : m.group(3);
                    long ms = Long.parseLong(frac) * (frac.length() == 2 ? 10 : frac.length() == 1 ? 100 : 1);
                    times.add((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000 + ms);
                    end = m.end();
                }
                String text = line.substring(end).trim();
                for (long t : times) sentences.add(new Sentence(text, t));
            }
        }
        if (sentences.isEmpty()) {
            sentences.add(new Sentence(lrc == null ? "" : lrc.trim(), 0));
        }
        Collections.sort(sentences);
        for (int i = 0; i < sentences.size(); i++) {
            sentences.get(i).toTime = i + 1 < sentences.size() ? sentences.get(i + 1).fromTime
                    : Math.max(item.getDuration(), sentences.get(i).fromTime);
        }
        list = sentences;
    }

    /** The sentence shown at this time (ms): the last one begun. */
    public int getNowSentenceIndex(long time) {
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).fromTime <= time) index = i;
        }
        return index;
    }
}
