/*
 * Chooses the interface language and turns Polish source strings into English ones. getLocale
 * reads the "locale" key from the private "appearance" preferences, default "auto". Any stored
 * value other than "pl" or "en" falls back to the device language: Polish devices get "pl", all
 * others "en". translate calls getLocale on every call, so a changed preference applies to the
 * next string. In Polish mode text passes through unchanged. Otherwise the exact Polish text is
 * looked up in a fixed table, and any text without an entry is returned as given. Lookup is exact,
 * so spacing and punctuation must match the key character for character.
 */
package pl.brilanex.remote;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Locale;
import java.util.Map;

public abstract class Localizer {
    public static String getLocale(Context context) {
        // "auto" is only a default, and it falls through to the device-language check below.
        String value = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("locale", "auto");
        // Example: a stored "de" or "auto" on a device set to Polish gives "pl", and on a device
        // set to German gives "en".
        if (!value.equals("pl") && !value.equals("en")) value = Locale.getDefault().getLanguage().equals("pl") ? "pl" : "en";
        return value;
    }

    public static String translate(ContextWrapper context, String text) {
        // Polish strings are the keys, so Polish mode needs no lookup.
        if (getLocale(context).equals("pl")) return text;
        final String value = translations.get(text);
        // Missing entries fall back to the original Polish text rather than to null.
        return value == null ? text : value;
    }

    /**
     * Keys such as "Diagnostyka / " and "Wysłano log. Numer zgłoszenia: " are prefixes with
     * trailing spaces, so they must be translated before a value is appended; the joined string
     * would not match any key. Map.ofEntries builds an unmodifiable map and throws at class
     * initialisation if a key is repeated.
     */
    public static final Map<String, String> translations = Map.ofEntries(Map.entry("Anuluj", "Cancel"), Map.entry("Zapisz", "Save"), Map.entry("Zapisz plik", "Save file"), Map.entry("Zamknij", "Close"), Map.entry("Zamknij aplikację", "Quit application"), Map.entry("Ustawienia", "Settings"), Map.entry("Licencje", "Licenses"), Map.entry("Licencje bibliotek", "Library licenses"), Map.entry("Diagnostyka / ", "Diagnostics / "), Map.entry("Zaszyfrowane logi", "Encrypted logs"), Map.entry("Zatrzymaj", "Stop"), Map.entry("Zakończ", "End"), Map.entry("Pobieranie", "Downloading"), Map.entry("Brak połączenia z serwerem.", "No server connection."), Map.entry("Brak połączenia z serwerem. Możesz zapisać plik.", "No server connection. You can save the file."), Map.entry("Czat jest dostępny podczas połączenia.", "Chat is available during a session."), Map.entry("Najpierw zatrzymaj udostępnianie.", "Stop sharing first."), Map.entry("Nazwa urządzenia", "Device name"), Map.entry("Nie można odczytać licencji.", "Cannot read the licenses."), Map.entry("Nie można otworzyć pliku.", "Cannot open the file."), Map.entry("Nie można pobrać pliku.", "Cannot download the file."), Map.entry("Nie można potwierdzić bezpiecznego połączenia.", "Cannot verify the secure connection."), Map.entry("Nie można połączyć z serwerem. Spróbuj ponownie.", "Cannot connect to the server. Try again."), Map.entry("Nie można uruchomić udostępniania ekranu.", "Cannot start screen sharing."), Map.entry("Nie udało się przygotować logu.", "Could not prepare the log."), Map.entry("Nie udało się skopiować pliku. Sprawdź nazwę i wolne miejsce.", "Could not copy the file. Check its name and free space."), Map.entry("Nie udało się wyczyścić rozmowy.", "Could not clear the conversation."), Map.entry("Nie udało się wysłać logu. Możesz zapisać plik.", "Could not send the log. You can save the file."), Map.entry("Nie udało się zapisać hasła.", "Could not save the password."), Map.entry("Nie udało się zapisać pliku (limit 256 MB).", "Could not save the file (256 MB limit)."), Map.entry("Nie udało się zapisać pliku.", "Could not save the file."), Map.entry("Poczekaj na zakończenie pobierania.", "Wait for the download to finish."), Map.entry("Rozłącz", "Disconnect"), Map.entry("Sprawdź ID i hasło.", "Check the ID and password."), Map.entry("Sprawdź nazwę i długość hasła.", "Check the name and password length."), Map.entry("Spróbuj ponownie", "Try again"), Map.entry("Stałe hasło (opcjonalnie, 8–128 znaków)", "Permanent password (optional, 8–128 characters)"), Map.entry("Udostępnianie ekranu", "Screen sharing"), Map.entry("Udostępnianie ekranu jest włączone", "Screen sharing is on"), Map.entry("Udostępnianie i połączenia zostaną zakończone.", "Sharing and connections will end."), Map.entry("Wróć", "Back"), Map.entry("Wyczyścić rozmowę?", "Clear the conversation?"), Map.entry("Wyczyść", "Clear"), Map.entry("Wysłano log. Numer zgłoszenia: ", "Log sent. Report ID: "), Map.entry("Wyślij log", "Send log"), Map.entry("Zakończyć połączenie?", "End the session?"), Map.entry("Zamknąć aplikację?", "Quit the application?"), Map.entry("Zapisanie i wysłanie nie wymaga hasła. Odczyt wymaga osobnego klucza odbiorcy. Wysłane zgłoszenie znajdziesz na koncie administratora: Sesje i statystyki → Diagnostyka.", "Saving and sending needs no password. Reading requires the separate recipient key. An administrator can find sent reports in Sessions and statistics → Diagnostics."));
}
