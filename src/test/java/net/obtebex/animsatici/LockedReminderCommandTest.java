package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class LockedReminderCommandTest {
    private static final ZoneId ISTANBUL = ZoneId.of("Europe/Istanbul");
    private static final ZonedDateTime NOW = ZonedDateTime.of(2026, 12, 24, 10, 0, 0, 0, ISTANBUL);

    private static long at(int day, int hour, int minute) {
        return ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, ISTANBUL).toInstant().toEpochMilli();
    }

    @Test
    public void fullCommandIsReadBackAndConfirmed() {
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        LockedReminderCommand.Turn read = talk.accept("yarın saat dokuzda ilaç al", NOW);
        assertTrue(read.listen);
        assertTrue(read.message.endsWith("“ilaç al”. Kaydedeyim mi?"));
        assertNull(read.confirmed);
        LockedReminderCommand.Draft draft = talk.accept("evet", NOW).confirmed;
        assertEquals("ilaç al", draft.title);
        assertEquals(at(25, 9, 0), draft.dueAt);
        assertNull(draft.dailyZone);
    }

    @Test
    public void missingClockIsAskedAndFilledByTheReply() {
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        LockedReminderCommand.Turn asked = talk.accept("yarın annemi ara", NOW);
        assertTrue(asked.listen);
        assertNull(asked.confirmed);
        assertTrue(talk.accept("akşam yedide", NOW).message.endsWith("Kaydedeyim mi?"));
        assertEquals(at(25, 19, 0), talk.accept("evet", NOW).confirmed.dueAt);
    }

    @Test
    public void dailyCommandGivesDailyDraft() {
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        assertTrue(talk.accept("her gün sabah sekizde vitamin al", NOW).message.startsWith("Her gün saat 08:00"));
        LockedReminderCommand.Draft draft = talk.accept("evet", NOW).confirmed;
        assertEquals(ISTANBUL, draft.dailyZone);
        assertEquals(at(25, 8, 0), draft.dueAt);
    }

    @Test
    public void cancelPassedDueAndTurnLimitEndTheDialogue() {
        LockedReminderCommand.Conversation cancelled = new LockedReminderCommand.Conversation();
        cancelled.accept("yarın saat dokuzda ilaç al", NOW);
        LockedReminderCommand.Turn end = cancelled.accept("hayır", NOW);
        assertFalse(end.listen);
        assertNull(end.confirmed);

        LockedReminderCommand.Conversation late = new LockedReminderCommand.Conversation();
        late.accept("yarın saat dokuzda ilaç al", NOW);
        LockedReminderCommand.Turn passed = late.accept("evet", NOW.plusDays(2));
        assertFalse(passed.listen);
        assertNull(passed.confirmed);

        LockedReminderCommand.Conversation silent = new LockedReminderCommand.Conversation();
        for (int i = 0; i < 9; i++) assertTrue(silent.accept("", NOW).listen);
        assertFalse(silent.accept("", NOW).listen);
    }

    @Test
    public void askingAgainWithoutConfirmWordKeepsTheDraft() {
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        talk.accept("yarın saat dokuzda ilaç al", NOW);
        assertNull(talk.accept("belki", NOW).confirmed);
        assertNotNull(talk.accept("evet", NOW).confirmed);
    }

    /** The due time of a command that is read back at once and confirmed. */
    private static long due(String command) {
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        assertTrue(talk.accept(command, NOW).message.endsWith("Kaydedeyim mi?"));
        return talk.accept("evet", NOW).confirmed.dueAt;
    }

    @Test
    public void leadCountsBackFromTheEventAndABareEventHourAsksItsPeriod() {
        LockedReminderCommand.Conversation lead = new LockedReminderCommand.Conversation();
        lead.accept("yarın saat 19:00'da toplantı yarım saat önce hatırlat", NOW);
        LockedReminderCommand.Draft draft = lead.accept("evet", NOW).confirmed;
        assertEquals("toplantı (saat 19.00)", draft.title);
        assertEquals(at(25, 18, 30), draft.dueAt);

        LockedReminderCommand.Conversation bare = new LockedReminderCommand.Conversation();
        assertEquals("İşin saati sabah mı, akşam mı?",
                bare.accept("yarın saat 7'de toplantı bir saat önce hatırlat", NOW).message);
        assertTrue(bare.accept("akşam", NOW).message.endsWith("Kaydedeyim mi?"));
        assertEquals(at(25, 18, 0), bare.accept("evet", NOW).confirmed.dueAt);
    }

    @Test
    public void weekdayAndMonthNamesGiveTheNextSuchDate() {
        assertEquals(at(28, 9, 0), due("pazartesi saat 9'da rapor gönder"));
        assertEquals(at(31, 9, 0), due("perşembe saat 9'da rapor gönder"));
        assertEquals(ZonedDateTime.of(2027, 1, 1, 9, 0, 0, 0, ISTANBUL).toInstant().toEpochMilli(),
                due("haftaya cuma saat 9'da rapor gönder"));
        assertEquals(ZonedDateTime.of(2027, 1, 15, 10, 0, 0, 0, ISTANBUL).toInstant().toEpochMilli(),
                due("15 ocak saat 10'da vergi öde"));
        assertEquals(ZonedDateTime.of(2027, 12, 20, 10, 0, 0, 0, ISTANBUL).toInstant().toEpochMilli(),
                due("20 aralık saat 10'da vergi öde"));
    }

    @Test
    public void periodsOfTheDaySetTheHour() {
        assertEquals(at(25, 7, 0), due("yarın sabah 7'de koş"));
        assertEquals(at(25, 15, 0), due("yarın öğleden sonra 3'te koş"));
        assertEquals(at(25, 19, 30), due("yarın akşam 7 buçukta koş"));
        assertEquals(at(25, 23, 0), due("yarın gece 11'de koş"));
    }
}
