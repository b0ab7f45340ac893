package app.recurrence;

import app.model.Task2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the entries of one day side by side where their times overlap: each entry gets its
 * column and, in overlapCount, the number of other columns of its group. Times are read from
 * startTime and endTime ("HH:mm"); an entry that began on an earlier day (done) starts at 0:00,
 * one that runs past the day (archived) ends at 24:00, and each entry takes at least
 * minMinutes.
 */
public class OverlapCalculator {

    final List<Task2> entries;
    final int minMinutes;

    public OverlapCalculator(List<Task2> entries, int startHour, int endHourOrMinute, int minMinutes) {
        this.entries = entries;
        this.minMinutes = Math.max(1, minMinutes);
    }

    static int minutes(String hhmm) {
        if (hhmm == null || hhmm.length() < 5) {
            return 0;
        }
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    public void calculate() {
        final int n = entries.size();
        final int[] start = new int[n];
        final int[] end = new int[n];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Task2 t = entries.get(i);
            start[i] = t.done ? 0 : minutes(t.startTime);
            end[i] = t.archived ? 24 * 60 : minutes(t.endTime);
            end[i] = Math.max(end[i], start[i] + minMinutes);
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return start[a] != start[b] ? start[a] - start[b] : end[b] - end[a];
            }
        });
        List<Integer> group = new ArrayList<>();
        List<Integer> columnEnds = new ArrayList<>();
        int groupEnd = -1;
        for (int i : order) {
            if (start[i] >= groupEnd) {
                close(group, columnEnds.size());
                columnEnds.clear();
            }
            int col = 0;
            while (col < columnEnds.size() && columnEnds.get(col) > start[i]) {
                col++;
            }
            if (col == columnEnds.size()) {
                columnEnds.add(end[i]);
            } else {
                columnEnds.set(col, end[i]);
            }
            entries.get(i).column = col;
            group.add(i);
            groupEnd = Math.max(groupEnd, end[i]);
        }
        close(group, columnEnds.size());
    }

    void close(List<Integer> group, int columns) {
        for (int i : group) {
            entries.get(i).overlapCount = columns - 1;
        }
        group.clear();
    }
}
