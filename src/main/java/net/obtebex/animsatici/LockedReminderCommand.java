/*
 * Turns a spoken Turkish reminder into a confirmed schedule over several dialogue turns.
 * Conversation.accept takes each transcript in order. The first goes to extract, which folds and
 * masks the text, finds day, clock, lead and daily phrases with regexes, and keeps the rest as the
 * title. Later replies go to acceptFollowUp for the field last asked about. askOrConfirm checks
 * fields in a fixed order, resolves times in the zone of the given ZonedDateTime, and either asks
 * one question or reads back a Draft; only a yes to that draft yields a Turn carrying confirmed.
 */
package net.obtebex.animsatici;

import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads Turkish reminders and clarifies only the fields that are missing. */
final class LockedReminderCommand {
private static final String LOCATIVE =
"(?:(?:\\s*'\\s*|\\s*)?(?:da|de|ta|te))";

    /** The exact text read back, bound to the due time it resolves to. */
    static final class Draft {
        final String title;
        /**
         * Epoch milliseconds of the first due instant; accept ends the dialogue instead of
         * confirming once now has reached it.
         */
        final long dueAt;
        /** Non-null only for daily reminders: the zone the daily time is kept in. */
        final ZoneId dailyZone;
        private Draft(String title, long dueAt, ZoneId dailyZone) {
            this.title = title; this.dueAt = dueAt; this.dailyZone = dailyZone;
        }
    }

    /** One reply of the dialogue: what to say, whether to listen again, and what to save. */
    static final class Turn {
        /**
         * Null when confirmed is set, since the caller then saves rather than speaks.
         */
        final String message;
        /**
         * True for questions, false when the dialogue ends or a draft is confirmed.
         */
        final boolean listen;
        /** Non-null only when the exact confirmed draft should now be saved. */
        final Draft confirmed;
        private Turn(String message, boolean listen, Draft confirmed) {
            this.message = message; this.listen = listen; this.confirmed = confirmed;
        }
        private static Turn ask(String message) { return new Turn(message, true, null); }
        private static Turn end(String message) { return new Turn(message, false, null); }
    }

    /** What has been understood so far of one reminder. */
    private static final class Request {
        /**
         * day and clock are the reminder's own moment; eventDay and eventClock are the moment of
         * the task it refers to, used only when event is true.
         */
        Day day;
        Day eventDay;
        Clock clock;
        Clock eventClock;
        Lead lead;
        /**
         * Part-of-day words in folded form from PERIODS, applied to clock or eventClock when the
         * hour is not explicit.
         */
        String period;
        String eventPeriod;
        String title;
        /**
         * daily repeats the reminder at clock and needs no day; event means the reminder is timed
         * from eventDay and eventClock, by lead or by its own clock.
         */
        boolean daily;
        boolean event;
    }
/**
 * Alternation order matters: ogleden sonra comes before ogle so the longer phrase wins at the same
 * position.
 */
private static final String PERIODS =
"ogleden\\s+sonra|sabah|oglen|ogle|aksam|gece";

    /**
     * Indexed by digit, with empty strings at zero so numberWords can join tens and ones and trim
     * the gap.
     */
    private static final String[] ONES = {
"", "bir", "iki", "uc", "dort", "bes", "alti", "yedi", "sekiz", "dokuz"
};

    private static final String[] TENS = {
"", "on", "yirmi", "otuz", "kirk", "elli",
"altmis", "yetmis", "seksen", "doksan"
};

    private static final List<String> MONTHS = Arrays.asList(
"ocak", "subat", "mart", "nisan", "mayis", "haziran",
"temmuz", "agustos", "eylul", "ekim", "kasim", "aralik");

    private static final List<String> WEEKDAYS = Arrays.asList(
    "pazartesi", "sali", "carsamba", "persembe", "cuma", "cumartesi", "pazar");
    /**
     * Must be initialised before NUMBER, because numberAlternatives reads it during static
     * initialisation; field order ensures that.
     */
    private static final Map<String, Integer> NUMBER_WORDS = numberWords();
    /**
     * A one- or two-digit number or a spelled number from zero to ninety-nine.
     */
    private static final String NUMBER = "(?:\\d{1,2}|" + numberAlternatives() + ")";
    /**
     * Groups are the hour, the connector after it, and the minutes as a number, sifir plus a
     * number, bucuk or ceyrek; enclosing patterns shift these group numbers by their own groups.
     */
    private static final String CLOCK =
        "(" + NUMBER + ")(?:(\\s*[:.]\\s*|\\s+)(sifir\\s+"
            + NUMBER + "|" + NUMBER + "|bucuk|ceyrek))?";
/**
 * Spelled years such as iki bin uc yuz on; the optional leading word carries the thousands and
 * yearValue does the arithmetic.
 */
private static final String YEAR_WORDS =
        "(?:[a-z]+\\s+)?bin(?:\\s+(?:" + NUMBER + "|yuz)){0,3}";
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");

    /**
     * Readback formats in Turkish: DAY and TIME build the confirmation sentence, while EVENT_DAY
     * and EVENT_TIME are appended to event titles by withEventTime.
     */
    private static final DateTimeFormatter DAY =
    DateTimeFormatter.ofPattern("d MMMM yyyy EEEE", TURKISH);

    private static final DateTimeFormatter EVENT_DAY =
        DateTimeFormatter.ofPattern("d MMMM yyyy", TURKISH);

    private static final DateTimeFormatter TIME =
    DateTimeFormatter.ofPattern("HH:mm", TURKISH);

    private static final DateTimeFormatter EVENT_TIME =
        DateTimeFormatter.ofPattern("HH.mm", TURKISH);

    /**
     * Relative day words with optional case endings and itibaren or baslayarak; findDays maps
     * bugun to 0, yarin to 1, haftaya to 7, and yarindan sonraki gun and obur gun to 2 days.
     */
    private static final Pattern RELATIVE = Pattern.compile(
        "\\b(yarindan\\s+sonraki\\s+gun|obur\\s*gun|bugun|yarin|haftaya)(?:'?(?:a|e|dan|den))?\\b(?:\\s+(?:itibaren|baslayarak)\\b)?");

    /**
     * N gun or N hafta sonra; a zero or unreadable count is skipped in findDays.
     */
    private static final Pattern LATER = Pattern.compile(
        "\\b(" + NUMBER + ")\\s+(gun|hafta)\\s+sonra(?:sina)?\\b");

    /**
     * Bu ay sonu and its case forms, mapped to the last day of the current month.
     */
    private static final Pattern MONTH_END = Pattern.compile(
        "\\b(?:bu\\s+)?ay(?:in)?\\s+sonu(?:nda|na)?\\b");

    /**
     * Group 1 is an optional qualifier and group 2 the weekday name; findDays chooses the offset
     * by the qualifier.
     */
    private static final Pattern WEEKDAY = Pattern.compile(
        "\\b(?:(haftaya|(?:gelecek|onumuzdeki)\\s+hafta|gelecek|onumuzdeki|siradaki|bu)\\s+)?("
            + String.join("|", WEEKDAYS) + ")(?:'?(?:ya|ye))?(?:\\s+gunu)?\\b");

    private static final Pattern ISO_DATE = Pattern.compile(
        "\\b(\\d{4})-(\\d{1,2})-(\\d{1,2})" + LOCATIVE + "?\\b");

    /**
     * The back-reference requires both separators to be the same, so a form mixing a dot and a
     * slash is not matched here.
     */
    private static final Pattern NUMERIC_DATE = Pattern.compile(
        "\\b(\\d{1,2})([./-])(\\d{1,2})\\2(\\d{4})" + LOCATIVE + "?\\b");

    /**
     * Day first, then month, with no year; nextDate picks the next occurrence.
     */
    private static final Pattern SHORT_DATE = Pattern.compile(
        "\\b(\\d{1,2})/(\\d{1,2})" + LOCATIVE + "?\\b");

    /**
     * Day number, month name and an optional year in digits or words, for example on bes mart.
     */
    private static final Pattern NAMED_DATE = Pattern.compile(
"\\b(" + NUMBER + ")\\s+("
+ String.join("|", MONTHS) + ")"
+ "(?:\\s+(\\d{4}|" + YEAR_WORDS + "))?"
+ LOCATIVE + "?\\b");

    /**
     * Month in the genitive, then the day with a locative ending, as in mart'in besinde, where bes
     * is followed by inde.
     */
    private static final Pattern MONTH_FIRST = Pattern.compile(
        "\\b(" + String.join("|", MONTHS) + ")'?(?:in|un|nin)\\s+(" + NUMBER + ")(?:'?(?:s?[iu]nda|s?[iu]nde))\\b");

    /**
     * A clock introduced by a period word, by saat, or by both; group 1 or 2 holds the period and
     * group 6 the optional locative suffix.
     */
    private static final Pattern PREFIXED_CLOCK = Pattern.compile(
        "\\b(?:(" + PERIODS + ")\\s+(?:saat\\s+)?|saat\\s+(?:(" + PERIODS + ")\\s+)?)"
            + CLOCK + "(" + LOCATIVE + ")?\\b");

    private static final Pattern NUMERIC_CLOCK = Pattern.compile(
"\\b(\\d{1,2})[.:](\\d{2})" + LOCATIVE + "?\\b");

/**
 * A bare number counts as a clock only with a locative suffix attached, as in yedide or 7'de, so
 * plain numbers in the title are left alone.
 */
private static final Pattern ATTACHED_CLOCK = Pattern.compile(
"\\b" + CLOCK + "((?:(?:\\s*'\\s*)?(?:da|de|ta|te)))\\b");

    /**
     * Quoted stretches are blanked in the folded copy only, so dates and clocks inside quotes stay
     * part of the title.
     */
    private static final Pattern QUOTED = Pattern.compile("\"[^\"]*\"|“[^”]*”|‘[^’]*’");

    /**
     * Only connectors such as veya or mi between two days or two clocks mean the user offered a
     * choice.
     */
    private static final Pattern CHOICE_JOIN = Pattern.compile(
        "^[\\s,/]*(?:(?:mi|mu|ve|veya|ya\\s+da|ile)\\b[\\s,/]*)+$");

    /**
     * A clock followed by another hour through veya, ya da, ila, yoksa or ile ... arasi is a range
     * or a choice.
     */
    private static final Pattern CLOCK_ALTERNATIVE = Pattern.compile(
"^[\\s,]*(?:(?:veya|ya\\s+da|ila|yoksa)\\s+(?:saat\\s+)?"
+ NUMBER + "|ile\\s+" + NUMBER + "\\s+arasi)\\b");

    private static final Pattern DAILY = Pattern.compile(
        "\\bher\\s*gun(?:\\s+gunleri)?\\b");

    /**
     * Weekly and weekday recurrences cannot be scheduled, so extract refuses the whole sentence.
     */
    private static final Pattern UNSUPPORTED_RECURRENCE = Pattern.compile(
        "\\b(?:her\\s+(?:hafta|" + String.join("|", WEEKDAYS) + ")|hafta\\s+(?:ici|sonu))\\b");

    /**
     * Group 1 is a number or yarim and group 2 the unit; readLead turns the match into a Lead.
     */
    private static final Pattern LEAD = Pattern.compile(
        "\\b(" + NUMBER + "|yarim)\\s+(dakika|saat|gun)\\s+once(?:sinden)?\\b");

    private static final Pattern ONLY_PERIOD = Pattern.compile("^(" + PERIODS + ")$");

    private static final Pattern ONLY_REFERENCE = Pattern.compile(
        "^(?:bunu|sunu|onu|bana)(?:\\s+(?:bunu|sunu|onu|bana))*$");

    /**
     * A hatirlat or animsat verb that ends the utterance; its presence enables leads, two-clock
     * events and pronoun stripping.
     */
    private static final Pattern REMINDER_VERB = Pattern.compile(
        "\\b(?:hatirlat|animsat)(?:ir\\s+misin)?(?:\\s+(?:bana|lutfen))*[\\s.!?]*$");

    /**
     * Text allowed after a lead or a reminder clock: punctuation and filler words only.
     */
    private static final Pattern REMINDER_TAIL = Pattern.compile(
        "^(?:[\\s,.;:!?–—-]|\\b(?:bunu|sunu|onu|bana|da|de|diye|lutfen)\\b)*$");

    /**
     * Matched against the folded answer with punctuation collapsed to single spaces, so the ASCII
     * spellings cover the Turkish forms.
     */
    private static final Pattern CANCEL = Pattern.compile(
        "^(?:hayir|hayir kaydetme|iptal|iptal et|vazgec|vaz gec|kaydetme)$");

    private static final Pattern CONFIRM = Pattern.compile(
        "^(?:evet(?: kaydet)?|tamam(?: kaydet)?|onayliyorum|onayla|kaydet)$");

    /**
     * Leading command words stripped from titles; OUTRO strips a trailing reminder verb in the
     * same way.
     */
    private static final Pattern INTRO = Pattern.compile(
        "^(?:lutfen\\s+)?(?:bana\\s+)?(?:(?:hatirlat|animsat|not al)\\b[ ,:]*|hatirlatici\\s+(?:kur|ekle)\\b[ ,:]*)");

    private static final Pattern OUTRO = Pattern.compile(
        "(?:[ ,]+|^)(?:diye\\s+)?(?:bana\\s+)?(?:hatirlat|animsat)(?:\\s+bana)?(?:\\s+lutfen)?[.!?]*$");

    private static final Pattern TITLE_CHARACTER = Pattern.compile("[\\p{L}\\p{N}]");

    private LockedReminderCommand() {}

/**
 * A found day phrase; date is null when no valid date between 1970 and 9999 fits the phrase.
 */
private static final class Day extends Span {
final LocalDate date;
/**
 * Set only for a weekday with no qualifier, letting resolve move it a week forward when that time
 * has already passed today.
 */
final boolean allowFollowingWeek;

        Day(Matcher match, LocalDate date, boolean allowFollowingWeek) {
            super(match.start(), match.end());
            this.date = date;
            this.allowFollowingWeek = allowFollowingWeek;
        }
    }

    /**
     * The result of one follow-up reply: a day with a clock or a period, a day alone, a clock
     * alone, or a lead alone.
     */
    private static final class Timing {
        final Day day; final Clock clock; final String period; final Lead lead;
        Timing(Day day, Clock clock, String period, Lead lead) {
            this.day = day; this.clock = clock; this.period = period; this.lead = lead;
        }
    }

    /** How long before the event to remind; the amount is in days or minutes. */
    private static final class Lead {
        /**
         * start is the phrase's index in the text, used to cut the phrase and everything after it
         * from the title.
         */
        final int start; final String unit; final int amount;
        Lead(int start, String unit, int amount) {
            this.start = start; this.unit = unit; this.amount = amount;
        }
    }

/**
 * Half-open character range [start, end) in the folded text; because fold and the masks keep
 * length, the same range also fits the original text.
 */
private static class Span {
final int start;
final int end;

Span(int start, int end) {
this.start = start;
this.end = end;
}
}

private static final class Clock extends Span {
final LocalTime time;
/**
 * Whether the hour stands without a period; explicitClock gives the rule.
 */
final boolean explicit;

Clock(int start, int end, LocalTime time, boolean explicit) {
super(start, end);
this.time = time;
this.explicit = explicit;
}
}

    /**
     * The field the dialogue last asked about; askOrConfirm checks them roughly in this order.
     */
    private enum Missing {
        TITLE, DATE, CLOCK, EVENT_TIMING, EVENT_PERIOD, REMINDER_TIMING, REMINDER_PERIOD
    }

/**
 * Builds a Request from the first utterance, or returns null on unsupported recurrence, on too
 * many or alternative days or clocks, or on a two-clock shape it cannot read. It works on two
 * parallel strings, the original and its folded copy, and cuts and masks both at the same indices
 * so the title keeps the user's own spelling.
 */
private static Request extract(String spoken, ZonedDateTime now) {
String workingText = spoken;
String workingFolded = fold(maskQuotes(spoken));
if (UNSUPPORTED_RECURRENCE.matcher(workingFolded).find()) return null;
// The reminder verb and everything after it are dropped before dates are searched, so words
// following the verb never reach the title.
Matcher imperative = REMINDER_VERB.matcher(workingFolded);
boolean hasReminderVerb = imperative.find();
if (hasReminderVerb) {
workingText = workingText.substring(0, imperative.start());
workingFolded = workingFolded.substring(0, imperative.start());
}
// Only the first her gun is blanked; in daily mode no lead is read, and the reminder needs a clock
// but no day.
Matcher dailyMatcher = DAILY.matcher(workingFolded);
boolean daily = dailyMatcher.find();
if (daily) {
    Span dailyPhrase = new Span(dailyMatcher.start(), dailyMatcher.end());
    workingFolded = mask(workingFolded, dailyPhrase);
    workingText = mask(workingText, dailyPhrase);
}
// A lead is accepted only with a reminder verb, and the lead phrase and whatever follows it are
// cut away.
Lead lead = hasReminderVerb && !daily ? readLead(workingFolded) : null;
if (lead != null) {
workingText = workingText.substring(0, lead.start);
workingFolded = workingFolded.substring(0, lead.start);
}
List<Day> days = findDays(workingFolded, now.toLocalDate());
List<Clock> times = findClocks(workingFolded, days);
// More than two days or clocks cannot be split into event and reminder parts, so the sentence is
// rejected and the user is asked to restate it.
if (times.size() > 2 || days.size() > 2) return null;
if (ambiguous(workingFolded, days, times)) return null;
Day day = days.isEmpty() ? null : days.get(0);
Clock clock = times.isEmpty() ? null : times.get(0);
Request request = new Request();
request.daily = daily;
// Two clocks read as event then reminder: in yarin saat 10'da toplanti saat 9'da hatirlat, 10 is
// the event clock and 9 the reminder clock, and a second day, if present, is the reminder's day.
if (times.size() == 2) {
Clock stated = times.get(1);
String rest = workingFolded;
for (Day found : days) rest = mask(rest, found);
// Days are blanked first so that only filler may follow the reminder clock; otherwise the second
// clock is not taken as the reminder's.
if (!hasReminderVerb || daily || lead != null
|| !REMINDER_TAIL.matcher(rest.substring(stated.end)).matches()) return null;
request.event = true;
request.eventDay = day;
request.eventClock = clock;
request.day = days.size() == 2 ? days.get(1) : null;
request.clock = stated;
// The title comes from the text before the reminder clock, so later spans may now lie past the end
// of the cut text, which the guards below check.
workingText = workingText.substring(0, stated.start);
} else {
    if (days.size() > 1) return null;
    // With at most one clock, a lead makes this an event reminder; so does a sentence with neither
    // day nor clock, which leads askOrConfirm to ask for the event's timing. Daily reminders are
    // never events.
    request.event = !daily && (lead != null || (day == null && clock == null));
    if (request.event) {
        request.eventDay = day;
        request.eventClock = clock;
        request.lead = lead;
    } else {
        request.day = day;
        request.clock = clock;
    }
}
    if (request.day != null && request.day != day && request.day.end <= workingText.length()) {
        workingText = mask(workingText, request.day);
    }
if (day != null && day.end <= workingText.length()) workingText = mask(workingText, day);
if (clock != null) workingText = mask(workingText, clock);
// Day and clock were blanked to spaces; cleanTitle collapses them and strips intro, outro and
// quotes, then trailing separators are removed.
request.title = cleanTitle(workingText).replaceFirst("[ ,:;–—-]+$", "");
    if (hasReminderVerb) request.title = stripReference(request.title);
    return request;
}

    /**
     * Spoken prompt for each missing field; for EVENT_TIMING the wording depends on which of
     * eventDay and eventClock is already known.
     */
    private static String question(Missing missing, Request request) {
        switch (missing) {
            case TITLE: return "Neyi hatırlatayım?";
            case DATE: return "Hangi gün hatırlatayım?";
            case CLOCK: return request.daily
                ? "Her gün saat kaçta hatırlatayım?"
                : "Saat kaçta hatırlatayım?";
            case EVENT_TIMING:
                if (request.eventDay == null && request.eventClock == null) return "Bu işi hangi gün ve saat kaçta yapacaksın?";
                return request.eventDay == null ? "Bu işi hangi gün yapacaksın?" : "Bu işi saat kaçta yapacaksın?";
            case EVENT_PERIOD: return "İşin saati sabah mı, akşam mı?";
            case REMINDER_TIMING: return "Ne zaman hatırlatayım? Bir saat önce de diyebilirsin.";
            case REMINDER_PERIOD: return "Hatırlatma saati sabah mı, akşam mı?";
            default: throw new IllegalStateException("Unexpected reminder question");
        }
    }

    /**
     * Applies a follow-up reply to the field last asked about and returns false when the reply
     * does not supply it, so accept repeats the same question. A title reply replaces the title
     * outright; timing replies overwrite only the parts they contain.
     */
    private static boolean acceptFollowUp(Request request, Missing missing, String reply,
                                          ZonedDateTime now) {
        if (missing == Missing.TITLE) {
            String title = cleanTitle(reply);
            if (!validTitle(title)) return false;
            request.title = title;
            return true;
        }
        // Leads are parsed only when the reminder's timing was asked, so a phrase like bir saat
        // once cannot fill an event time.
        Timing timing = readTiming(reply, now, missing == Missing.REMINDER_TIMING);
        if (timing == null) return false;
        switch (missing) {
            case DATE:
                if (timing.day == null) return false;
                request.day = timing.day;
                if (timing.clock != null) request.clock = timing.clock;
                if (timing.period != null) request.period = timing.period;
                return true;
            case CLOCK:
                if (timing.clock == null) return false;
                request.clock = timing.clock;
                if (timing.period != null) request.period = timing.period;
                return true;
            case EVENT_TIMING:
            case EVENT_PERIOD:
                // A period question is answered either by a period word or by a clock that needs
                // no period, such as 19:00.
                if (missing == Missing.EVENT_PERIOD && timing.period == null
                        && (timing.clock == null || !timing.clock.explicit)) return false;
                if (timing.day != null) request.eventDay = timing.day;
                if (timing.clock != null) request.eventClock = timing.clock;
                if (timing.period != null) request.eventPeriod = timing.period;
                return true;
            case REMINDER_TIMING:
            case REMINDER_PERIOD:
                if (missing == Missing.REMINDER_PERIOD && timing.period == null
                        && (timing.clock == null || !timing.clock.explicit)) return false;
                if (timing.day != null) request.day = timing.day;
                if (timing.clock != null) request.clock = timing.clock;
                if (timing.period != null) request.period = timing.period;
                if (timing.lead != null) request.lead = timing.lead;
                return true;
            default: return false;
        }
    }

    /**
     * Reads a short reply that should hold only timing words: yarin aksam gives a day and a
     * period, and 7 gives a clock. It returns null when anything else is left over, so stray words
     * make the whole reply fail rather than be half-read.
     */
    private static Timing readTiming(String reply, ZonedDateTime now, boolean allowLead) {
        // Trailing punctuation and olsun or a spoken form of yapacagim are dropped, so saat 7
        // olsun reads as saat 7.
        String text = fold(cleanTitle(reply)).trim()
                .replaceFirst("[.!?]+$", "")
                .replaceFirst("\\s+(?:olsun|yapacagim|yapicam|yapacam)$", "");
        Lead lead = allowLead ? readLead(text) : null;
        // A lead is used only when nothing precedes it.
        if (lead != null && text.substring(0, lead.start).trim().isEmpty())
            return new Timing(null, null, null, lead);
        List<Day> days = findDays(text, now.toLocalDate());
        if (days.size() > 1) return null;
        Day day = days.isEmpty() ? null : days.get(0);
        String remainder = day == null ? text : mask(text, day);
        remainder = remainder.trim().replaceFirst("^[ ,:;–—-]+", "");
        Matcher period = ONLY_PERIOD.matcher(remainder);
        if (period.matches()) return new Timing(day, null, period.group(1), null);
        // A day alone is a valid answer; an empty remainder without a day is not.
        if (remainder.isEmpty()) return day == null ? null : new Timing(day, null, null, null);
        List<Clock> times = findClocks(remainder, new ArrayList<Day>());
        // Bare numbers match no clock pattern, so saat is prefixed and the match retried: yedi
        // becomes saat yedi, a non-explicit 07:00.
        if (times.isEmpty()) {
            remainder = "saat " + remainder;
            times = findClocks(remainder, new ArrayList<Day>());
        }
        // The single clock must cover the whole remainder once it is blanked.
        return times.size() == 1 && mask(remainder, times.get(0)).trim().isEmpty()
                ? new Timing(day, times.get(0), null, null) : null;
    }

    /**
     * Returns a lead only when the phrase is followed by filler alone; amounts are days for gun
     * and minutes otherwise, so iki saat once gives 120 and yarim saat once 30. Yarim with dakika
     * or gun, and a zero count, give null.
     */
    private static Lead readLead(String text) {
        Matcher lead = LEAD.matcher(text);
        if (!lead.find() || !REMINDER_TAIL.matcher(text.substring(lead.end())).matches()) return null;
        String unit = lead.group(2);
        if ("yarim".equals(lead.group(1))) {
            return "saat".equals(unit) ? new Lead(lead.start(), unit, 30) : null;
        }
        int amount = number(lead.group(1));
        return amount <= 0 ? null
                : new Lead(lead.start(), unit, "saat".equals(unit) ? amount * 60 : amount);
    }

    /**
     * Subtracts on the event's local time line, so a day lead keeps the local clock time across
     * offset changes.
     */
    private static ZonedDateTime leadTime(ZonedDateTime eventAt, Lead lead) {
        if (lead == null) return null;
        return "gun".equals(lead.unit) ? eventAt.minusDays(lead.amount)
                : eventAt.minusMinutes(lead.amount);
    }

    /**
     * Appends the event's time to the title, adding its date only when the event falls on a
     * different day from the reminder; a same-day event at ten yields Title (saat 10.00).
     */
    private static String withEventTime(String title, ZonedDateTime event,
                                        ZonedDateTime reminder) {
        String date = event.toLocalDate().equals(reminder.toLocalDate()) ? ""
                : EVENT_DAY.format(event) + " ";
        return title + " (" + date + "saat " + EVENT_TIME.format(event) + ")";
    }

    /**
     * At most 200 characters, at least one letter or digit, and not made only of bunu, sunu, onu
     * or bana.
     */
    private static boolean validTitle(String title) {
        return title.length() <= 200
                && TITLE_CHARACTER.matcher(title).find()
                && !ONLY_REFERENCE.matcher(fold(title)).matches();
    }

    /**
     * Drops trailing bunu, sunu, onu, bana or diye; the match on the folded copy gives the cut
     * point in the original because folding keeps length.
     */
    private static String stripReference(String title) {
        Matcher trailing = Pattern.compile(
                "(?:\\s|,)+(?:bunu|sunu|onu|bana|diye)(?:[\\s,]+(?:bunu|sunu|onu|bana|diye))*$")
                .matcher(fold(title));
        return trailing.find() ? title.substring(0, trailing.start()).trim() : title;
    }

/**
 * Collects every day phrase that each pattern finds, overlapping or not, and lets disjoint keep
 * the earliest and, at equal starts, the longest.
 */
private static List<Day> findDays(String text, LocalDate today) {
List<Day> days = new ArrayList<Day>();

Matcher matcher = RELATIVE.matcher(text);
while (matcher.find()) {
String relative = matcher.group(1);
int offset = "bugun".equals(relative) ? 0
: "yarin".equals(relative) ? 1
: "haftaya".equals(relative) ? 7
: 2;
days.add(new Day(matcher, today.plusDays(offset), false));
}

// Counts are in days or weeks, so iki hafta sonra gives 14 days from today.
matcher = LATER.matcher(text);
while (matcher.find()) {
int amount = number(matcher.group(1));
if (amount <= 0) continue;
long offset = amount * ("hafta".equals(matcher.group(2)) ? 7L : 1L);
days.add(new Day(matcher, today.plusDays(offset), false));
}

matcher = MONTH_END.matcher(text);
while (matcher.find()) {
days.add(new Day(matcher, today.withDayOfMonth(today.lengthOfMonth()), false));
}

matcher = ISO_DATE.matcher(text);
while (matcher.find()) {
int year = Integer.parseInt(matcher.group(1));
int month = Integer.parseInt(matcher.group(2));
int day = Integer.parseInt(matcher.group(3));
// An impossible date such as the 31st of a 30-day month is still kept as a Day with a null date,
// so its span is claimed and resolve rejects it later.
days.add(new Day(matcher, calendarDate(year, month, day), false));
}

matcher = NUMERIC_DATE.matcher(text);
while (matcher.find()) {
int year = Integer.parseInt(matcher.group(4));
int month = Integer.parseInt(matcher.group(3));
int day = Integer.parseInt(matcher.group(1));
days.add(new Day(matcher, calendarDate(year, month, day), false));
}

matcher = SHORT_DATE.matcher(text);
while (matcher.find()) {
// Group 1 is the day and group 2 the month.
days.add(new Day(matcher, nextDate(today,
Integer.parseInt(matcher.group(2)),
Integer.parseInt(matcher.group(1))), false));
}

matcher = NAMED_DATE.matcher(text);
while (matcher.find()) {
int month = MONTHS.indexOf(matcher.group(2)) + 1;
int day = number(matcher.group(1));
String year = matcher.group(3);
// Without a year the next occurrence on or after today is used; with a year the exact date is
// used, which is null if the year words do not parse.
LocalDate date = year == null ? nextDate(today, month, day)
: calendarDate(yearValue(year), month, day);
days.add(new Day(matcher, date, false));
}

matcher = MONTH_FIRST.matcher(text);
while (matcher.find()) {
int month = MONTHS.indexOf(matcher.group(1)) + 1;
days.add(new Day(matcher, nextDate(today, month,
number(matcher.group(2))), false));
}

matcher = WEEKDAY.matcher(text);
while (matcher.find()) {
int requested = WEEKDAYS.indexOf(matcher.group(2)) + 1;
int offset;
String prefix = matcher.group(1);
// haftaya, or gelecek or onumuzdeki hafta, means next calendar week, Monday to Sunday: from a
// Wednesday (3), haftaya cuma (5) is 7 - 3 + 5 = 9 days ahead.
if ("haftaya".equals(prefix) || (prefix != null && prefix.endsWith("hafta"))) {
offset = (7 - today.getDayOfWeek().getValue()) + requested;
} else if (prefix == null || "bu".equals(prefix)) {
// bu or no qualifier gives the next occurrence with today included: on a Friday (5), pazartesi (1)
// is floorMod(1 - 5, 7) = 3 days ahead.
offset = Math.floorMod(requested - today.getDayOfWeek().getValue(), 7);
} else {
// gelecek, onumuzdeki or siradaki alone skip today, so the offset runs from 1 to 7.
offset = Math.floorMod(requested - today.getDayOfWeek().getValue(), 7);
if (offset == 0) offset = 7;
}
days.add(new Day(matcher, today.plusDays(offset), prefix == null));
}
return disjoint(days);
}

    /**
     * Finds clocks with three patterns, drops any that overlap a found day, and keeps a disjoint
     * set in text order.
     */
    private static List<Clock> findClocks(String text, List<Day> days) {
    List<Clock> times = new ArrayList<Clock>();
Matcher matcher = PREFIXED_CLOCK.matcher(text);
while (matcher.find()) {
String period = matcher.group(1) != null
? matcher.group(1) : matcher.group(2);
String minuteText = matcher.group(5);
int matchEnd = matcher.end();
// A lone single-digit minute after a space, followed by more text,
// is taken as the start of the next phrase rather than as minutes.
if (minuteText != null && number(minuteText) >= 0 && number(minuteText) < 10
        && matcher.group(6) == null && matcher.group(4).trim().isEmpty()
        && !text.substring(matchEnd).trim().isEmpty()
        && !minuteText.contains(" ")
&& !minuteText.matches("\\d{2}")) {
    // In saat 9 iki hap the minute iki is dropped and the clock ends after 9, which leaves iki hap
    // in the title instead of reading 09:02.
    minuteText = null;
    matchEnd = matcher.end(3);
}
boolean clockExplicit = explicitClock(
        period, matcher.group(3), matcher.group(4));
times.add(new Clock(matcher.start(), matchEnd,
clockTime(period, matcher.group(3), minuteText), clockExplicit));
}

// A colon or dot is always present here, so these clocks are explicit.
matcher = NUMERIC_CLOCK.matcher(text);
while (matcher.find()) {
times.add(new Clock(matcher.start(), matcher.end(),
clockTime(null, matcher.group(1), matcher.group(2)), true));
}

// This also matches the number inside saat 7'de; that match starts within the earlier saat match,
// so disjoint drops it.
matcher = ATTACHED_CLOCK.matcher(text);
while (matcher.find()) {
times.add(new Clock(matcher.start(), matcher.end(),
clockTime(null, matcher.group(1), matcher.group(3)),
explicitClock(null, matcher.group(1), matcher.group(2))));
}

// A dotted or slashed date can also match a clock pattern, so any clock that touches a day span is
// discarded.
times.removeIf(time -> days.stream().anyMatch(day ->
time.start < day.end && day.start < time.end));
return disjoint(times);
}

    /**
     * saat 7 has hour 7 and no period, so it is not explicit and may still become 19:00; saat 07
     * or saat 19 is explicit.
     */
    private static boolean explicitClock(String period, String hour, String connector) {
        return period != null || hour.matches("0\\d") || number(hour) == 0 || number(hour) > 12
                || (connector != null && (connector.contains(":") || connector.contains(".")));
    }

    /**
     * True when the user offered alternatives rather than one time: two days or two clocks
     * separated only by connectors like veya, or any clock followed by another hour, as in saat 7
     * veya 8.
     */
    private static boolean ambiguous(String text, List<Day> days, List<Clock> times) {
        if (days.size() == 2 && CHOICE_JOIN.matcher(
                text.substring(days.get(0).end, days.get(1).start)).matches()) return true;
        if (times.size() == 2 && CHOICE_JOIN.matcher(
                text.substring(times.get(0).end, times.get(1).start)).matches()) return true;
        return times.stream().anyMatch(time ->
                CLOCK_ALTERNATIVE.matcher(text.substring(time.end)).find());
    }

/**
 * Sorts the list in place by start, longer first on ties, then greedily keeps spans that begin at
 * or after the end of the last kept one: [0,5), [0,3), [4,8), [5,9) keep [0,5) and [5,9).
 */
private static <T extends Span> List<T> disjoint(List<T> matches) {
matches.sort(Comparator.comparingInt((T match) -> match.start)
.thenComparing(Comparator.comparingInt((T match) -> match.end)
.reversed()));
List<T> kept = new ArrayList<T>();
int covered = -1;
for (T match : matches) {
if (match.start < covered) continue;
kept.add(match);
covered = match.end;
}
return kept;
}

/**
 * Turns a day and a local time into the first zoned instant strictly after now, or null. A daily
 * reminder starts on its day, or today without one, and moves to tomorrow when that moment is not
 * after now. A local time falling in a gap or overlap of the zone's offsets is skipped: daily
 * reminders try up to seven consecutive days, and others fail at once.
 */
private static ZonedDateTime resolve(Day day, LocalTime time,
                                     ZonedDateTime now, boolean daily) {
// Non-daily reminders need a day; a Day with a null date came from an impossible calendar date.
if (time == null || (day == null && !daily) || (day != null && day.date == null)) return null;
LocalDateTime candidate = (day == null ? now.toLocalDate() : day.date).atTime(time);
if (daily && !candidate.isAfter(now.toLocalDateTime())) {
candidate = now.toLocalDate().plusDays(1).atTime(time);
}
// On a Monday at 10:00, pazartesi saat 9 resolves to the following Monday at 09:00 instead of
// failing.
if (!daily && day.allowFollowingWeek && !candidate.isAfter(now.toLocalDateTime())) {
candidate = candidate.plusWeeks(1);
}
int days = daily ? 7 : 1;
for (int offset = 0; offset < days; offset++) {
// One valid offset means the local time exists exactly once, so ofStrict accepts it.
List<ZoneOffset> offsets = now.getZone().getRules().getValidOffsets(candidate);
if (offsets.size() == 1) {
ZonedDateTime resolved = ZonedDateTime.ofStrict(
candidate, offsets.get(0), now.getZone());
// A day of today with a passed time, or any past date, fails this check and ends in null.
if (resolved.isAfter(now)) return resolved;
}
candidate = candidate.plusDays(1);
}
return null;
}

    /**
     * The half of day of a known time, used to default a missing period; a null time counts as
     * morning.
     */
    private static String partOfDay(LocalTime time) {
        return time == null || time.getHour() < 12 ? "sabah" : "ogleden sonra";
    }

    /**
     * Explicit clocks keep their time; otherwise the stored hour is reread under the period, so a
     * plain 7 with aksam becomes 19:00.
     */
    private static LocalTime timeInPeriod(Clock clock, String period) {
        if (clock == null || clock.time == null) return null;
        return clock.explicit || period == null ? clock.time : clockTime(period,
                Integer.toString(clock.time.getHour()),
                Integer.toString(clock.time.getMinute()));
    }

/**
 * Builds a 24-hour time from hour and minute words under an optional period, or null when the pair
 * is out of range or conflicts with the period. bucuk is half past, ceyrek quarter past, and sifir
 * bes gives minute 5.
 */
private static LocalTime clockTime(String partOfDay, String hourText,
String minuteText) {
int hour = number(hourText);
int minute = 0;
if (minuteText != null) {
if ("bucuk".equals(minuteText)) minute = 30;
else if ("ceyrek".equals(minuteText)) minute = 15;
else minute = number(minuteText.replaceFirst("^sifir\\s+", ""));
}
if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
if (partOfDay != null) {
partOfDay = partOfDay.replaceAll("\\s+", " ");
if ("sabah".equals(partOfDay) && hour >= 12) return null;
// gece 11 gives 23:00, gece 12 midnight, and gece 2 stays 02:00, while gece with an hour from 13
// to 17 is rejected.
if ("gece".equals(partOfDay)) {
if (hour == 12) hour = 0;
else if (hour >= 6 && hour < 12) hour += 12;
else if (hour >= 13 && hour < 18) return null;
} else if (!"sabah".equals(partOfDay)) {
// Every other period means afternoon or evening: aksam 7 and ogleden sonra 7 give 19:00, ogle 12
// stays 12:00, and aksam with 0 or 12 is rejected.
if ("aksam".equals(partOfDay) && (hour == 0 || hour == 12)) return null;
if (hour == 0) return null;
if (hour < 12) hour += 12;
}
}
return LocalTime.of(hour, minute);
}

/**
 * Searches this year and the next eight, stopping at 9999, so a leap day reaches the next leap
 * year; returns null if nothing is found.
 */
private static LocalDate nextDate(LocalDate today, int month, int day) {
for (int year = today.getYear();
year <= Math.min(today.getYear() + 8, 9999); year++) {
LocalDate candidate = calendarDate(year, month, day);
if (candidate != null && !candidate.isBefore(today)) return candidate;
}
return null;
}

/**
 * Years outside 1970 to 9999 and impossible days give null instead of an exception.
 */
private static LocalDate calendarDate(int year, int month, int day) {
if (year < 1970 || year > 9999) return null;
try { return LocalDate.of(year, month, day); }
catch (DateTimeException unparseable) { return null; }
}

/**
 * Reads four digits or a spelled year: iki bin uc yuz on splits at bin into iki and uc yuz on,
 * then at yuz into uc and on, giving 2000 + 300 + 10 = 2310. Returns -1 for any part it cannot
 * read.
 */
private static int yearValue(String text) {
if (text.matches("\\d{4}")) return Integer.parseInt(text);
String[] wordParts = text.trim().split("\\s*\\bbin\\b\\s*", 2);
if (wordParts.length != 2) return -1;
int thousands = wordParts[0].isEmpty() ? 1 : number(wordParts[0]);
int hundreds = 0;
String[] hundredParts = wordParts[1].split("\\s*\\byuz\\b\\s*", 2);
if (hundredParts.length == 2) {
int multiplier = hundredParts[0].isEmpty()
? 1 : number(hundredParts[0]);
if (multiplier < 1 || multiplier > 9) return -1;
hundreds = multiplier * 100;
}
String remainder = hundredParts[hundredParts.length - 1];
int remainderValue = remainder.isEmpty() ? 0 : number(remainder);
if (thousands < 1 || thousands > 9 || remainderValue < 0) return -1;
return thousands * 1000 + hundreds + remainderValue;
}

/**
 * Accepts digits or a spelled number with any spacing; returns -1 when the text is neither.
 */
private static int number(String value) {
if (value.matches("\\d{1,2}")) return Integer.parseInt(value);
return NUMBER_WORDS.getOrDefault(value.replaceAll("\\s+", " "), -1);
}

    private static Map<String, Integer> numberWords() {
        Map<String, Integer> values = new HashMap<String, Integer>();
        values.put("sifir", 0);
for (int number = 1; number < 100; number++) {
// For 25 this joins TENS[2] and ONES[5] into yirmi bes; for 20 and 7 the trim removes the blank
// half.
String word = (TENS[number / 10] + " "
+ ONES[number % 10]).trim();
values.put(word, number);
}
return values;
}

    private static String numberAlternatives() {
        List<String> words = new ArrayList<String>(NUMBER_WORDS.keySet());
        // Regex alternation takes the first alternative that fits, so longer spellings come first:
        // yirmi bes must be tried before yirmi.
        words.sort(Comparator.comparingInt((String word) -> word.length()).reversed()
                .thenComparing(Comparator.naturalOrder()));
        return String.join("|", words).replace(" ", "\\s+");
    }

/**
 * Replaces each quoted stretch, quotes included, with spaces of equal length so that indices stay
 * aligned.
 */
private static String maskQuotes(String text) {
Matcher matcher = QUOTED.matcher(text);
StringBuilder masked = new StringBuilder(text);
while (matcher.find()) {
for (int i = matcher.start(); i < matcher.end(); i++) {
masked.setCharAt(i, ' ');
}
}
return masked.toString();
}

/**
 * The span must lie inside the text; callers check the end index wherever the text may have been
 * cut.
 */
private static String mask(String text, Span span) {
StringBuilder masked = new StringBuilder(text);
for (int i = span.start; i < span.end; i++) masked.setCharAt(i, ' ');
return masked.toString();
}

/**
 * Lowercases and maps ç, ğ, ı, ö, ş and ü to c, g, i, o, s and u, and the right single quote to an
 * apostrophe, one output char per input char; every pattern is written for this form except QUOTED,
 * which masks the text before it is folded.
 */
private static String fold(String text) {
StringBuilder folded = new StringBuilder(text.length());
for (int i = 0; i < text.length(); i++) {
char character = text.charAt(i);
switch (Character.toLowerCase(character)) {
case 'ç': folded.append('c'); break;
case 'ğ': folded.append('g'); break;
case 'ı': folded.append('i'); break;
case 'ö': folded.append('o'); break;
case 'ş': folded.append('s'); break;
case 'ü': folded.append('u'); break;
case '’': folded.append('\''); break;
default: folded.append(Character.toLowerCase(character));
}
}
return folded.toString();
}

    /**
     * Collapses whitespace and strips leading separators, a command intro, a trailing reminder
     * verb and enclosing quotes. Intro and outro are matched on a folded copy of the same length,
     * so their indices cut the original.
     */
    private static String cleanTitle(String text) {
        text = text.replaceAll("\\s+", " ")
                .replaceFirst("^[ ,:;–—-]+", "").trim();
        Matcher intro = INTRO.matcher(fold(text));
        if (intro.find()) text = text.substring(intro.end()).trim();
        Matcher outro = OUTRO.matcher(fold(text));
        if (outro.find()) {
            text = text.substring(0, outro.start())
                    .replaceFirst("[ ,:;–—-]+$", "").trim();
        }
        if ((text.startsWith("\"") && text.endsWith("\""))
                || (text.startsWith("“") && text.endsWith("”"))
                || (text.startsWith("‘") && text.endsWith("’"))) {
            // A lone quote mark both starts and ends the text, hence the length check.
            return text.length() >= 2 ? text.substring(1, text.length() - 1).trim() : "";
        }
        return text;
    }

    /** Keeps the state of one reminder dialogue across spoken turns. */
    static final class Conversation {
        /**
         * Set once a draft is read back; while it is set, only a confirm or cancel answer has any
         * effect.
         */
        private Draft confirmation;
        /**
         * The field of the last question, used both to route the next reply and to repeat the
         * question.
         */
        private Missing missing;
        private Request request;
        /**
         * Counts every call, whether answered or not; the tenth call ends the dialogue.
         */
        private int turns;

        /**
         * Handles one transcript, with the current time passed in on each turn. Cancel words work
         * at any point, and a pending draft is confirmed only while it is still in the future.
         * Otherwise the reply either starts the request or fills the asked field before
         * askOrConfirm decides the next step.
         */
        Turn accept(String transcript, ZonedDateTime now) {
            if (++turns > 9) return Turn.end("Anımsatıcı kaydedilmedi. Yeniden denemek için Takvim de.");
            String text = transcript == null ? ""
                    : Normalizer.normalize(transcript.trim(), Normalizer.Form.NFC);
            // Punctuation and runs of spaces become one space, so CANCEL and CONFIRM can match
            // whole answers like Evet, kaydet!
            String answer = fold(text).replaceAll("[\\s,.!?]+", " ").trim();
            if (CANCEL.matcher(answer).matches()) return Turn.end("Tamam, iptal ettim.");
            if (confirmation != null) {
                if (!CONFIRM.matcher(answer).matches()) {
                    return Turn.ask("Kaydetmem için evet, vazgeçmek için hayır de.");
                }
                if (confirmation.dueAt <= now.toInstant().toEpochMilli()) {
                    return Turn.end("Hatırlatma vakti geçti. Yeniden denemek için Takvim de.");
                }
                // No message: the caller saves this draft.
                return new Turn(null, false, confirmation);
            }
            // An empty transcript changes no state and only repeats the last question.
            if (text.isEmpty()) {
                return Turn.ask(missing == null ? "Bir şey duyamadım. Neyi hatırlatmamı istersin?"
                        : question(missing, request));
            }
            if (text.length() > 500) return Turn.ask("Anımsatıcıyı daha kısa bir cümleyle söyle.");
            // The first non-empty reply is parsed as a whole sentence; when that fails the request
            // stays null, and the next reply is parsed afresh.
            if (request == null) {
                request = extract(text, now);
                if (request == null) return Turn.ask("İşin saatini ve hatırlatma saatini ayrı ayrı söyle.");
            } else if (!acceptFollowUp(request, missing, text, now)) {
                return Turn.ask(question(missing, request));
            }
            return askOrConfirm(now);
        }

        private Turn ask(Missing field) {
            missing = field;
            return Turn.ask(question(field, request));
        }

        /**
         * Asks for the first missing piece in a fixed order: title, event day and clock, event
         * period, reminder timing, date, clock, and then a reminder period if needed. When all are
         * known it resolves the due time and reads back a draft; a due time that is not in the
         * future clears the reminder timing and asks again.
         */
        private Turn askOrConfirm(ZonedDateTime now) {
            if (!validTitle(request.title)) return ask(Missing.TITLE);
            ZonedDateTime eventAt = null;
            if (request.event) {
                if (request.eventDay == null || request.eventClock == null) return ask(Missing.EVENT_TIMING);
                String eventPeriod = request.eventPeriod;
                // An unqualified event hour borrows the half of day of an explicit reminder clock:
                // a reminder at 18:30 makes event saat 7 read as 19:00.
                if (!request.eventClock.explicit && eventPeriod == null) {
                    if (request.clock == null || !request.clock.explicit) return ask(Missing.EVENT_PERIOD);
                    eventPeriod = partOfDay(request.clock.time);
                }
                eventAt = resolve(request.eventDay, timeInPeriod(request.eventClock, eventPeriod), now, false);
                if (eventAt == null) {
                    // The event time is past or impossible, so both event fields are cleared and
                    // the next reply must give them again.
                    request.eventDay = null;
                    request.eventClock = null;
                    missing = Missing.EVENT_TIMING;
                    return Turn.ask("İş için ileri bir gün ve saat söyle.");
                }
                if (request.lead == null && request.clock == null) return ask(Missing.REMINDER_TIMING);
            }
            if (!request.event && !request.daily && request.day == null) return ask(Missing.DATE);
            if (request.lead == null && request.clock == null) return ask(Missing.CLOCK);
            // With a lead the due time is simply the event time minus the lead.
            ZonedDateTime due = eventAt == null ? null : leadTime(eventAt, request.lead);
            if (request.lead == null) {
                String period = request.period;
                // Without a period, the reminder hour takes the event's half of day and its day
                // defaults to the event's day: an event tomorrow at 19:00 with reminder saat 6
                // gives tomorrow at 18:00.
                if (eventAt != null && period == null) period = partOfDay(eventAt.toLocalTime());
                LocalTime time = timeInPeriod(request.clock, period);
                Day day = request.day == null && eventAt != null ? request.eventDay : request.day;
                due = resolve(day, time, now, request.daily);
                // An unqualified reminder hour that lands after the event on the same day needs its period.
                if (due != null && eventAt != null && request.period == null && !request.clock.explicit
                        && due.toLocalDate().equals(eventAt.toLocalDate()) && due.isAfter(eventAt)) {
                    return ask(Missing.REMINDER_PERIOD);
                }
            }
            if (due != null && due.isAfter(now)) {
                String title = eventAt == null ? request.title
                        : withEventTime(request.title, eventAt, due);
                // The appended event time can push the title past 200 characters, so the title is
                // asked for again.
                if (!validTitle(title)) {
                    request.title = "";
                    missing = Missing.TITLE;
                    return Turn.ask("Neyi hatırlatayım? Cümleyi daha kısa söyle.");
                }
                confirmation = new Draft(title, due.toInstant().toEpochMilli(),
                        request.daily ? due.getZone() : null);
                String schedule = request.daily
                        ? "Her gün saat " + TIME.format(due) + ", ilk olarak " + DAY.format(due)
                        : DAY.format(due) + " saat " + TIME.format(due);
                return Turn.ask(schedule + " için “" + title + "”. Kaydedeyim mi?");
            }
            // For events only the reminder timing is discarded and asked for again; the event time
            // stays.
            if (request.event) {
                request.lead = null;
                request.clock = null;
                missing = Missing.REMINDER_TIMING;
                return Turn.ask("Bu hatırlatma vakti geçti veya geçersiz. Ne zaman hatırlatayım?");
            }
            // A daily reminder keeps its daily mode, and only its clock is asked for again.
            if (!request.daily) request.day = null;
            request.clock = null;
            missing = request.daily ? Missing.CLOCK : Missing.DATE;
            return Turn.ask(request.daily
                    ? "Bu saat geçersiz. Her gün saat kaçta hatırlatayım?"
                    : "İleri bir gün ve saat söyle.");
        }
    }
}
