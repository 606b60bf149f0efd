/*
 * Stand-in for the app's server (used by tests and the start command): the static catalogue a real
 * server holds, read from stubserver/catalogue.json. Field names are the JSON names the app reads;
 * the extra ones (typeId, currencyId, amount, balance, productId, stat, count) are server data.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Catalogue {
    public List<Currency> currencies = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Title> titles = new ArrayList<>();
    public List<Achievement> achievements = new ArrayList<>();

    public static class Currency {
        public long id;
        public String name;
        public boolean isReal;
        /** "credits" or "gold": the balance a non-real currency is paid from. */
        public String balance;
    }

    public static class Product {
        public long id;
        public long typeId;
        public long currencyId;
        public String name;
        public String description;
        public double price;
        public String sku;
        public int amount;
    }

    public static class Card {
        public long id;
        public String name;
        public String message;
        public String content;
        public boolean isPremium;
        /** The WHIPCARDS product that unlocks this card; null for a free card. */
        public Long productId;
    }

    public static class Title {
        public long id;
        public String name;
        public long experience;
    }

    public static class Achievement {
        public long id;
        public String name;
        public String description;
        public String stat;
        public long count;
    }

    public static Catalogue load() {
        try (Reader in = new InputStreamReader(Catalogue.class.getResourceAsStream("/stubserver/catalogue.json"),
                StandardCharsets.UTF_8)) {
            Catalogue c = new Gson().fromJson(in, Catalogue.class);
            c.titles.sort((a, b) -> Long.compare(a.experience, b.experience));
            return c;
        } catch (Exception e) {
            throw new IllegalStateException("stubserver/catalogue.json cannot be read", e);
        }
    }

    public Product product(long id) { return products.stream().filter(p -> p.id == id).findFirst().orElse(null); }
    public Currency currency(long id) { return currencies.stream().filter(c -> c.id == id).findFirst().orElse(null); }
    public Card card(long id) { return cards.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    /** The highest title whose threshold the experience has reached. */
    public Title title(long experience) {
        Title current = titles.get(0);
        for (Title t : titles) {
            if (t.experience <= experience) current = t;
        }
        return current;
    }

    /** The title after the current one; the current one again at the top. */
    public Title nextTitle(long experience) {
        for (Title t : titles) {
            if (t.experience > experience) return t;
        }
        return titles.get(titles.size() - 1);
    }
}
