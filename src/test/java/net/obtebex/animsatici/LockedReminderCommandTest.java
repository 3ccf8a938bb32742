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
}
