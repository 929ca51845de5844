// Stand-in for the app's backend (not the real server): the endpoints and the state behind them
// (contacts, OTPs, addresses, orders, MyCash, Paytm payments), seeded from stubs/backend/data.json.
// StubServer calls answer() under this object's lock.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Api {

    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH);
    private static final List<String> INVOICED = Arrays.asList("Invoice Created", "Out for Delivery", "Delivered");
    private static final List<String> PICKUP_FIXED = Arrays.asList("Pickup Rider Assigned", "Pickup Done", "Invoice Created");
    private static final List<String> CANCELLABLE = Arrays.asList("Created", "Vendor Assigned");
    private static final List<String> CLOSED = Arrays.asList("Out for Delivery", "Delivered", "Cancelled");
    private static final String NO_LOCATION = "Select delivery Location...";

    private final JSONObject seed;
    private final Map<String, JSONObject> customers = new LinkedHashMap<>();   // mobile -> customer
    private final Map<String, JSONObject> otps = new HashMap<>();              // mobile -> {code, time}
    private final Map<String, String> sentOtps = new HashMap<>();              // mobile -> last code sent
    private final Map<String, JSONObject> payments = new HashMap<>();          // Paytm ORDER_ID -> payment
    private final Map<String, String> tokens = new LinkedHashMap<>();          // FCM token -> mobile ("" if none sent)
    private final SecureRandom random = new SecureRandom();
    private int nextOrder = 5101;
    private int nextContact = 1101;
    private int nextAddress = 301;
    private int nextPayment = 1;

    Api(String json) throws JSONException {
        seed = new JSONObject(json);
        JSONArray seeded = seed.getJSONArray("customers");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject c = new JSONObject(seeded.getJSONObject(i).toString());
            for (JSONObject o : list(c.getJSONArray("orders"))) {
                o.put("salesorder_id", "SO" + o.getString("orderid"));
                for (String k : new String[]{"order_date", "pickup_date", "delivery_date"}) {
                    o.put(k, day(o.optString(k)));
                }
                if (!o.has("items")) {
                    o.put("items", estimate(o.optString("instruction"), o.optString("estimated_clothes"), o.optString("products")));
                }
                nextOrder = Math.max(nextOrder, Integer.parseInt(o.getString("orderid")) + 1);
            }
            for (JSONObject t : list(c.getJSONArray("transactions"))) {
                t.put("date", day(t.getString("date")));
            }
            customers.put(c.getString("mobile"), c);
        }
    }

    String lastOtp(String mobile) {
        return sentOtps.get(mobile);
    }

    /** {content type, body} for a path, or null (404). */
    String[] answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/web_services/android_app/api/send_otp.php": return json(sendOtp(p.get("mobile")));
            case "/ums_integration/otp_verification_link.php": return json(verifyOtp(p.get("username"), p.get("otp")));
            case "/web_services/android_app/api/web_getcontactdetails.php": return json(contactDetails(p.get("mobile")));
            case "/web_services/android_app/api/create_contact.php": return json(createContact(p));
            case "/web_services/android_app/register.php": return json(register(p));
            case "/ums_integration/web_getaddressMGM.php": return json(addresses(p.get("mobile"), p.get("contactid")));
            case "/ums_integration/web_usersaddresssaved.php": return json(saveAddress(p));
            case "/web_services/android_app/getHomeImages.php": return json(homeImages());
            case "/web_services/android_app/api/get_home_page_card_data.php": return json(homeCard(p.get("primary_number")));
            case "/web_services/android_app/api/home_page_top_banner.php": return json(topBanner(p.get("primary_number")));
            case "/web_services/android_app/api/check_info_dialog.php": return json(infoDialog(p.get("primary_number")));
            case "/web_services/android_app/api/get_testimonials.php": return json(ok().put("data", seed.getJSONArray("testimonials")));
            case "/web_services/android_app/api/features.php": return json(ok().put("data", seed.getJSONObject("features")));
            case "/web_services/android_app/api/get_price_list.php": return json(priceList(p.get("city")));
            case "/web_services/android_app/api/get_location_url.php":
                return json(ok().put("url", seed.getString("places_suffix")).put("cities", seed.getJSONArray("cities")));
            case "/maps/api/place/autocomplete/json": return json(places(p.get("input")));
            case "/web_services/android_app/api/get_timeslots.php": return json(timeslots(p.get("city")));
            case "/web_services/android_app/api/reschedule.php": return json(reschedule(p));
            case "/ums_integration/webservice_create_salesorderNEW.php": return json(createOrder(p));
            case "/web_services/android_app/api/get_orders.php": return json(orders(p.get("primary_number")));
            case "/web_services/android_app/api/get_invoice.php": return json(invoice(p.get("primary_number"), p.get("orderid")));
            case "/web_services/android_app/cancel_order.php": return json(cancel(p.get("primary_number"), p.get("so"), p.get("reason")));
            case "/web_services/android_app/getFeedback.php": return json(pendingFeedback(p.get("primary_number")));
            case "/web_services/android_app/submitFeedback.php": return json(submitFeedback(p));
            case "/web_services/android_app/getOfferList.php": return json(offers());
            case "/web_services/coupon_code/index.php": return json(applyCoupon(p));
            case "/web_services/coupon_code/getMycashBalance.php": return json(mycashBalance(p.get("primary_number")));
            case "/web_services/coupon_code/getCredits.php": return json(credits(p.get("primary_number")));
            case "/web_services/coupon_code/getTransactions.php": return json(transactions(p.get("primary_number")));
            case "/web_services/coupon_code/getPromoMessage.php": return json(promoMessage(p.get("primary_number")));
            case "/web_services/coupon_code/getInvitationMessage.php": return json(invitation(p.get("promoCode")));
            case "/paytm/get_recharge_id.php": return json(rechargeId(p.get("mobile"), p.get("amount")));
            case "/paytm/getPaytmId.php": return json(paytmId(p.get("orderid")));
            case "/web_services/paytm_payment/generateChecksum.php":
            case "/paytm_payment/generateChecksum.php": return new String[]{"text/plain", checksum(p)};
            case "/paytm/new_checksumverfiyeusers.php": return new String[]{"application/json", verifyPayment(p)};
            case "/web_services/android_app/api/get_uri_link.php": return json(uriLink(p.get("uri_data")));
            case "/quiz.html": return page("quiz");
            case "/faqs_app.html": return page("faqs");
            default:
                if (path.startsWith("/pages/") && path.endsWith(".html")) {
                    return page(path.substring(7, path.length() - 5));
                }
                return null;
        }
    }

    // ---------------------------------------------------------------- login and contact

    private JSONObject sendOtp(String mobile) throws JSONException {
        if (!validMobile(mobile)) {
            return fail("Please enter a valid 10 digit mobile number");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        otps.put(mobile, new JSONObject().put("code", code).put("time", System.currentTimeMillis()));
        sentOtps.put(mobile, code);
        // The SMS stand-in. VerifyOtp's SMS receiver reads the code at characters 12..16.
        System.out.println("[stub] SMS to " + mobile + ": Your OTP is " + code + " for FreshWash. Valid for "
                + seed.getInt("otp_minutes") + " minutes.");
        return ok().put("msg", "OTP sent to " + mobile);
    }

    private JSONObject verifyOtp(String mobile, String code) throws JSONException {
        JSONObject pending = mobile == null ? null : otps.get(mobile);
        if (pending == null) {
            return fail("Please request an OTP first");
        }
        if (System.currentTimeMillis() - pending.getLong("time") > seed.getInt("otp_minutes") * 60_000L) {
            otps.remove(mobile);
            return fail("OTP has expired, please request a new one");
        }
        if (!pending.getString("code").equals(code == null ? "" : code.trim())) {
            return fail("Incorrect OTP, please try again");
        }
        otps.remove(mobile);
        JSONObject c = customers.get(mobile);
        return ok().put("promoCode", c == null ? "" : c.optString("promo_code")).put("msg", "Mobile number verified");
    }

    private JSONObject contactDetails(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null) {
            return fail("Contact not found");   // no "contactid": the app clears its stored one
        }
        return ok().put("contactid", c.getString("contactid")).put("lastname", c.optString("name"))
                .put("email", c.optString("email")).put("promo_code", c.getString("promo_code"))
                .put("firstcoupan_code", firstOrderCoupon(c) ? "YES" : "NO");
    }

    private JSONObject createContact(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        String name = trim(p.get("name"));
        String email = trim(p.get("email"));
        if (!validMobile(mobile)) {
            return fail("Please enter a valid 10 digit mobile number");
        }
        if (name.isEmpty()) {
            return fail("Please enter your name");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("Please enter a valid email address");
        }
        JSONObject c = customers.get(mobile);
        if (c == null) {
            c = new JSONObject().put("mobile", mobile).put("credits", 0).put("transactions", new JSONArray())
                    .put("addresses", new JSONArray()).put("orders", new JSONArray());
            customers.put(mobile, c);
        }
        c.put("name", name).put("email", email).put("medium", trim(p.get("medium"))).put("source", trim(p.get("source")));
        if (!c.has("contactid")) {
            c.put("contactid", "CT" + nextContact++).put("promo_code", newPromoCode(name));
        }
        return ok().put("code", c.getString("promo_code")).put("contactid", c.getString("contactid"))
                .put("msg", "Welcome, " + name);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String token = p.containsKey("reg_id") ? p.get("reg_id") : p.get("token");
        if (trim(token).isEmpty()) {
            return fail("Missing registration id");
        }
        tokens.put(token, trim(p.get("primary_number")));
        return ok().put("msg", "Registered");
    }

    // ---------------------------------------------------------------- addresses

    private JSONObject addresses(String mobile, String contactid) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null || !c.getString("contactid").equals(contactid)) {
            return fail("Contact not found");
        }
        JSONArray out = new JSONArray();
        for (JSONObject a : list(c.getJSONArray("addresses"))) {
            out.put(new JSONObject().put("address", a.getString("address")).put("id", a.getString("id"))
                    .put("city", a.getString("city")));
        }
        return ok().put("adress", out);
    }

    private JSONObject saveAddress(Map<String, String> p) throws JSONException {
        JSONObject c = byContactId(p.get("contactid"));
        if (c == null) {
            return fail("Contact not found");
        }
        String mode = trim(p.get("mode")).toLowerCase();
        JSONArray all = c.getJSONArray("addresses");
        JSONObject existing = null;
        for (JSONObject a : list(all)) {
            if (a.getString("id").equals(p.get("id"))) {
                existing = a;
            }
        }
        if (mode.equals("delete") || mode.equals("edit")) {
            if (existing == null) {
                return fail("Address not found");
            }
            if (mode.equals("delete")) {
                all.remove(list(all).indexOf(existing));
                return ok().put("id", existing.getString("id")).put("msg", "Address deleted");
            }
        } else if (!mode.equals("add")) {
            return fail("Unknown mode");
        }
        String address = trim(p.get("address"));
        // Same rule as SelectAddress: exactly five non-empty trailing comma fields.
        if (address.split(",").length != 5) {
            return fail("Address must have 5 parts: flat, landmark, locality, type, area");
        }
        if (trim(p.get("city")).isEmpty()) {
            return fail("Please choose a city");
        }
        if (existing == null) {
            existing = new JSONObject().put("id", String.valueOf(nextAddress++));
            all.put(existing);
        }
        existing.put("address", address).put("city", p.get("city").trim());
        return ok().put("id", existing.getString("id")).put("msg", "Address saved");
    }

    // ---------------------------------------------------------------- home screen

    private JSONObject homeImages() throws JSONException {
        JSONArray urls = new JSONArray();
        JSONArray intervals = new JSONArray();
        for (JSONObject s : list(seed.getJSONArray("slider"))) {
            urls.put(s.getString("url"));
            intervals.put(s.getInt("interval"));
        }
        JSONObject time = new JSONObject();
        JSONObject services = seed.getJSONObject("services");
        for (String name : keys(services)) {
            time.put(name + "_days", services.getJSONObject(name).getInt("days"));
        }
        return ok().put("slider_url", urls).put("interval", intervals).put("time", time);
    }

    private JSONObject homeCard(String mobile) throws JSONException {
        JSONObject seeded = mobile == null ? null : seed.getJSONObject("home_cards").optJSONObject(mobile);
        if (contact(mobile) == null || seeded == null) {
            return fail("No card");   // the app then shows its default "Refer and Earn" card
        }
        JSONObject card = ok();
        for (String k : keys(seeded)) {
            card.put(k, seeded.get(k));
        }
        return card;
    }

    private JSONObject topBanner(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null) {
            return fail("Nothing to show");
        }
        List<JSONObject> orders = sortedOrders(c);
        for (JSONObject o : orders) {
            if (due(o)) {
                return ok().put("order_data", banner(c, o, "Payment due", "Invoice of Rs " + bill(o) + " is ready")
                        .put("amount", String.valueOf(payable(o))).put("payable", true));
            }
        }
        for (JSONObject o : orders) {
            if (!o.getString("status").equals("Delivered") && !o.getString("status").equals("Cancelled")) {
                return ok().put("order_data", banner(c, o, "Your current order", o.getString("status") + ": pickup "
                        + LONG.format(LocalDate.parse(o.getString("pickup_date"))) + ", " + o.getString("pickup_time"))
                        .put("payable", false));
            }
        }
        for (JSONObject o : orders) {
            if (o.getString("status").equals("Delivered")) {
                LocalDate tomorrow = today().plusDays(1);
                return ok().put("quick_order", new JSONObject().put("title", "Repeat your last order")
                        .put("detail", o.optString("instruction") + " pickup tomorrow, " + o.getString("pickup_time"))
                        .put("date", DMY.format(tomorrow)).put("time", o.getString("pickup_time")));
            }
        }
        return fail("Nothing to show");
    }

    private JSONObject banner(JSONObject c, JSONObject o, String title, String content) throws JSONException {
        return new JSONObject().put("title", title).put("content_title", "Order " + o.getString("salesorder_id"))
                .put("content", content).put("salesorderid", o.getString("orderid"))
                .put("contactid", c.getString("contactid")).put("status", o.getString("status"))
                .put("salesorder_no", o.getString("salesorder_id"));
    }

    private JSONObject infoDialog(String mobile) throws JSONException {
        JSONObject d = mobile == null ? null : seed.getJSONObject("info_dialogs").optJSONObject(mobile);
        if (d == null) {
            return new JSONObject().put("success", "false");
        }
        return ok().put("title", d.getString("title")).put("message", d.getString("message"));
    }

    private String[] page(String id) throws JSONException {
        JSONObject page = seed.getJSONObject("pages").optJSONObject(id);
        if (page == null) {
            return null;
        }
        return new String[]{"text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                + "</title></head><body><h1>" + page.getString("title") + "</h1>" + page.getString("body") + "</body></html>"};
    }

    private JSONObject uriLink(String id) throws JSONException {
        if (id == null || !seed.getJSONObject("pages").has(id)) {
            return fail("Page not found");
        }
        return ok().put("link", "http://crm.service.example/pages/" + id + ".html");
    }

    // ---------------------------------------------------------------- locations, slots, prices

    private JSONObject places(String input) throws JSONException {
        // This stub ignores any API key and only does a case-insensitive substring match over the
        // seeded localities, giving at most five predictions in list order. The Google Places
        // Autocomplete service instead refuses a request without a valid key (status
        // REQUEST_DENIED) and ranks its own predictions.
        if (input == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("predictions", new JSONArray())
                    .put("error_message", "Missing the input parameter.");
        }
        JSONArray predictions = new JSONArray();
        JSONArray all = seed.getJSONArray("localities");
        String q = input.trim().toLowerCase();
        for (int i = 0; i < all.length() && predictions.length() < 5; i++) {
            String place = all.getString(i);
            if (!q.isEmpty() && place.toLowerCase().contains(q)) {
                predictions.put(new JSONObject().put("description", place).put("place_id", "stub-place-" + i));
            }
        }
        return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
    }

    private boolean served(String location) throws JSONException {
        if (location == null || location.trim().isEmpty() || location.equals(NO_LOCATION)) {
            return true;   // no locality chosen yet: the app asks for one later
        }
        JSONArray cities = seed.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (location.toLowerCase().contains(cities.getString(i).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private JSONObject timeslots(String city) throws JSONException {
        if (!served(city)) {
            return fail("Sorry, we do not serve " + city + " yet");
        }
        JSONObject ts = seed.getJSONObject("timeslots");
        JSONObject inactive = new JSONObject();
        int closedToday = 0;
        List<String> labels = slotLabels();
        for (int d = 0; d < 7; d++) {
            LocalDate date = today().plusDays(d);
            JSONArray off = new JSONArray();
            for (String label : labels) {
                if (!slotOpen(date, label)) {
                    off.put(label);
                }
            }
            if (d == 0) {
                closedToday = off.length();
            }
            inactive.put(DMY.format(date), off);
        }
        JSONObject pickup = new JSONObject().put("inactive_slots", inactive).put("slots", ts.getJSONObject("slots"));
        JSONObject delivery = new JSONObject().put("inactive_slots", inactive).put("slots", ts.getJSONObject("slots"));
        JSONObject data = new JSONObject().put("Pickup", pickup).put("Delivery", delivery)
                .put("keys", ts.getJSONArray("keys")).put("day_active", closedToday < labels.size());
        return ok().put("data", data).put("tip", ts.getString("tip"));
    }

    private List<String> slotLabels() throws JSONException {
        List<String> out = new ArrayList<>();
        JSONObject ts = seed.getJSONObject("timeslots");
        JSONArray keys = ts.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONArray group = ts.getJSONObject("slots").getJSONArray(keys.getString(i));
            for (int j = 0; j < group.length(); j++) {
                out.add(group.getString(j));
            }
        }
        return out;
    }

    /** A slot is open if it is a known label and starts at least lead_hours from now (IST). */
    private boolean slotOpen(LocalDate date, String label) throws JSONException {
        if (!slotLabels().contains(label) || date.isBefore(today())) {
            return false;
        }
        if (date.isAfter(today())) {
            return true;
        }
        String[] t = label.split(" ");
        int hour = Integer.parseInt(t[0]) % 12 + (t[1].equals("PM") ? 12 : 0);
        LocalDateTime now = LocalDateTime.now(IST);
        int lead = seed.getJSONObject("timeslots").getInt("lead_hours");
        return hour * 60 >= now.getHour() * 60 + now.getMinute() + lead * 60;
    }

    private JSONObject priceList(String city) throws JSONException {
        if (!served(city)) {
            return fail("Sorry, we do not serve " + city + " yet");
        }
        return ok().put("data", seed.getJSONArray("price_list"));
    }

    // ---------------------------------------------------------------- orders

    private JSONObject createOrder(Map<String, String> p) throws JSONException {
        JSONObject c = contact(p.get("primary_number"));
        if (c == null) {
            return fail("Please login again");
        }
        LocalDate pickup = date(p.get("pickup_date"));
        String pickupTime = trim(p.get("pickuptime_slot"));
        if (pickup == null || pickupTime.isEmpty()) {
            return fail("Please select a pickup slot");
        }
        if (!slotOpen(pickup, pickupTime)) {
            return fail("This pickup slot is no longer available, please choose another");
        }
        LocalDate delivery = null;
        String deliveryTime = trim(p.get("deliverytime_slot"));
        if (!trim(p.get("delivery_date")).isEmpty()) {   // a quick order leaves the delivery open
            delivery = date(p.get("delivery_date"));
            if (delivery == null || delivery.isBefore(pickup) || deliveryTime.isEmpty()) {
                return fail("Please select a delivery slot after the pickup");
            }
        }
        if (trim(p.get("address")).isEmpty()) {
            return fail("Please add an address");
        }
        if (trim(p.get("estimated_clothes")).isEmpty()) {
            return fail("Please give us your estimated number of clothes");
        }
        String code = trim(p.get("code"));
        if (!code.isEmpty()) {
            String error = couponError(c, code, pickup);
            if (error != null) {
                return fail(error);
            }
        }
        String id = String.valueOf(nextOrder++);
        JSONObject o = new JSONObject().put("orderid", id).put("salesorder_id", "SO" + id).put("status", "Created")
                .put("order_date", YMD.format(today())).put("pickup_date", YMD.format(pickup)).put("pickup_time", pickupTime)
                .put("delivery_date", delivery == null ? "" : YMD.format(delivery)).put("delivery_time", delivery == null ? "" : deliveryTime)
                .put("instruction", trim(p.get("instruction"))).put("estimated_clothes", p.get("estimated_clothes"))
                .put("products", trim(p.get("products"))).put("address", p.get("address"))
                .put("name", trim(p.get("name"))).put("email", trim(p.get("email")))
                .put("items", estimate(trim(p.get("instruction")), p.get("estimated_clothes"), trim(p.get("products"))))
                .put("mycash_used", 0).put("paid", false);
        if (!code.isEmpty()) {
            o.put("coupon", code.toUpperCase()).put("discount", discount(code, bill(o)));
        }
        JSONArray orders = new JSONArray().put(o);
        for (JSONObject old : list(c.getJSONArray("orders"))) {
            orders.put(old);
        }
        c.put("orders", orders);
        return ok().put("salesorder_id", o.getString("salesorder_id")).put("orderid", id)
                .put("msg", "Your order " + o.getString("salesorder_id") + " has been placed");
    }

    private JSONObject reschedule(Map<String, String> p) throws JSONException {
        JSONObject c = contact(p.get("primary_number"));
        JSONObject o = order(c, p.get("id"));
        if (o == null) {
            return fail("Order not found");
        }
        if (CLOSED.contains(o.getString("status"))) {
            return fail("This order can no longer be rescheduled");
        }
        LocalDate pickup = date(p.get("pickup_date"));
        LocalDate delivery = date(p.get("delivery_date"));
        String pickupTime = trim(p.get("pickup_time"));
        String deliveryTime = trim(p.get("delivery_time"));
        if (pickup == null || pickupTime.isEmpty()) {
            return fail("Please select a pickup slot");
        }
        if (delivery == null || deliveryTime.isEmpty()) {
            return fail("Please select a delivery slot");
        }
        boolean pickupChanged = !YMD.format(pickup).equals(o.getString("pickup_date")) || !pickupTime.equals(o.getString("pickup_time"));
        if (pickupChanged && PICKUP_FIXED.contains(o.getString("status"))) {
            return fail("You can not change pickup time now");
        }
        if (pickupChanged && !slotOpen(pickup, pickupTime)) {
            return fail("This pickup slot is no longer available, please choose another");
        }
        LocalDate earliest = pickup.plusDays(turnaround(o));
        if (delivery.isBefore(earliest) || delivery.isBefore(today()) || !slotLabels().contains(deliveryTime)) {
            return fail("Please choose a delivery slot on " + LONG.format(earliest.isBefore(today()) ? today() : earliest) + " or later");
        }
        o.put("pickup_date", YMD.format(pickup)).put("pickup_time", pickupTime)
                .put("delivery_date", YMD.format(delivery)).put("delivery_time", deliveryTime);
        return ok().put("msg", "Order " + o.getString("salesorder_id") + " rescheduled");
    }

    private JSONObject cancel(String mobile, String id, String reason) throws JSONException {
        JSONObject c = contact(mobile);
        JSONObject o = order(c, id);
        if (o == null) {
            return fail("Order not found");
        }
        if (!CANCELLABLE.contains(o.getString("status"))) {
            return fail("This order can no longer be cancelled");
        }
        if (trim(reason).isEmpty()) {
            return fail("Please tell us why you are cancelling");
        }
        o.put("status", "Cancelled").put("cancel_reason", reason.trim());
        int used = o.optInt("mycash_used");
        if (used > 0) {
            o.put("mycash_used", 0);
            c.put("credits", c.getInt("credits") + used);
            addTransaction(c, "in", used, "Refund for cancelled order " + o.getString("salesorder_id"));
        }
        return ok().put("msg", "Order " + o.getString("salesorder_id") + " cancelled");
    }

    private JSONObject orders(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        List<JSONObject> orders = c == null ? Collections.<JSONObject>emptyList() : sortedOrders(c);
        if (orders.isEmpty()) {
            return fail("No orders found");
        }
        JSONArray data = new JSONArray();
        for (JSONObject o : orders) {
            String status = o.getString("status");
            boolean invoiced = INVOICED.contains(status);
            data.put(new JSONObject().put("orderid", o.getString("orderid")).put("salesorder_id", o.getString("salesorder_id"))
                    .put("contactid", c.getString("contactid")).put("order_status", status)
                    .put("processing_status", o.optString("processing_status")).put("payment_status", due(o) ? "Pay Now" : "Paid")
                    .put("order_date", o.getString("order_date")).put("pickup_date", o.getString("pickup_date"))
                    .put("pickup_time", o.getString("pickup_time")).put("delivery_date", o.optString("delivery_date"))
                    .put("delivery_time", o.optString("delivery_time")).put("totalbill", invoiced ? String.valueOf(bill(o)) : "")
                    .put("total_payable", invoiced ? String.valueOf(payable(o)) : "").put("turnaround", String.valueOf(turnaround(o)))
                    .put("instruction", o.optString("instruction")).put("category", category(o)).put("rider", o.optString("rider"))
                    .put("preponable", CANCELLABLE.contains(status)));
        }
        return ok().put("data", data);
    }

    private JSONObject invoice(String mobile, String id) throws JSONException {
        JSONObject c = contact(mobile);
        JSONObject o = order(c, id);
        if (o == null) {
            return fail("Order not found");
        }
        // Before the invoice is created the order has only an estimate: no items and nothing to pay yet.
        boolean invoiced = INVOICED.contains(o.getString("status")) || o.optBoolean("paid");
        JSONObject head = new JSONObject().put("orderid", o.getString("orderid")).put("salesorder_no", o.getString("salesorder_id"))
                .put("contactid", c.getString("contactid")).put("order_status", o.getString("status"))
                .put("payment_status", !invoiced ? "Not invoiced yet" : due(o) ? "Pay Now" : "Paid").put("payable", due(o))
                .put("total", String.valueOf(invoiced ? bill(o) : 0))
                .put("discount", String.valueOf(o.optInt("discount"))).put("mycash_used", String.valueOf(o.optInt("mycash_used")))
                .put("amountpayable", String.valueOf(invoiced ? payable(o) : 0)).put("pickup_date", o.getString("pickup_date"))
                .put("delivery_date", o.optString("delivery_date"));
        JSONArray items = new JSONArray();
        for (JSONObject it : invoiced ? list(o.getJSONArray("items")) : Collections.<JSONObject>emptyList()) {
            items.put(new JSONObject().put("productname", it.getString("productname")).put("quantity", it.get("quantity"))
                    .put("price", it.get("price")).put("unit", it.optString("unit", "pcs")));
        }
        return ok().put("order", head).put("items", items);
    }

    private JSONObject pendingFeedback(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        if (c != null) {
            for (JSONObject o : sortedOrders(c)) {
                if (o.getString("status").equals("Delivered") && !o.has("feedback")) {
                    return ok().put("order_data", new JSONObject().put("so", o.getString("salesorder_id")).put("amount", bill(o))
                            .put("pickup_date", o.getString("pickup_date")).put("pickup_time", o.getString("pickup_time"))
                            .put("delivery_date", o.getString("delivery_date")).put("delivery_time", o.getString("delivery_time")));
                }
            }
        }
        return fail("No feedback pending");
    }

    private JSONObject submitFeedback(Map<String, String> p) throws JSONException {
        JSONObject o = order(contact(p.get("primary_number")), p.get("so"));
        if (o == null) {
            return fail("Order not found");
        }
        if (!o.getString("status").equals("Delivered")) {
            return fail("Feedback can be given once the order is delivered");
        }
        if (o.has("feedback")) {
            return fail("Feedback already submitted for this order");
        }
        double pickup = number(p.get("pickup_rating"));
        double processing = number(p.get("processing_rating"));
        if (!(pickup > 0 && pickup <= 5 && processing > 0 && processing <= 5)) {
            return fail("Please rate both pickup and processing");
        }
        o.put("feedback", new JSONObject().put("pickup_rating", pickup).put("processing_rating", processing)
                .put("reason", trim(p.get("reason"))).put("comment", trim(p.get("comment"))));
        return ok().put("msg", "Thank you for your feedback");
    }

    // ---------------------------------------------------------------- offers, coupons, MyCash

    private JSONObject offers() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject cp : list(seed.getJSONArray("coupons"))) {
            LocalDate expiry = expiry(cp);
            data.put(new JSONObject().put("couponCode", cp.getString("code")).put("coupon_description", cp.getString("description"))
                    .put("title", cp.getString("title"))
                    .put("expiry_date", (expiry.isBefore(today()) ? "Expired on " : "Valid till ") + LONG.format(expiry))
                    .put("imageUrl", cp.getString("image_url")).put("successMessage", cp.getString("success_message")));
        }
        return data.length() == 0 ? fail("No offers right now") : ok().put("data", data);
    }

    private JSONObject applyCoupon(Map<String, String> p) throws JSONException {
        String code = trim(p.get("code"));
        String error = couponError(contact(p.get("primary_number")), code, date(p.get("pickup_date")));
        if (error != null) {
            return fail(error);
        }
        JSONObject cp = coupon(code);
        return ok().put("msg", cp != null ? "Coupon applied: " + cp.getString("description")
                : "Referral code applied: Rs " + seed.getJSONObject("referral").getInt("discount") + " off your first order");
    }

    private String couponError(JSONObject c, String code, LocalDate pickup) throws JSONException {
        if (c == null) {
            return "Please login to apply a coupon";
        }
        if (code.isEmpty()) {
            return "Please enter a coupon code";
        }
        JSONObject cp = coupon(code);
        if (cp == null) {
            JSONObject owner = null;
            for (JSONObject other : customers.values()) {
                if (code.equalsIgnoreCase(other.optString("promo_code"))) {
                    owner = other;
                }
            }
            if (owner == null) {
                return "Invalid coupon code";
            }
            if (owner == c) {
                return "You cannot use your own referral code";
            }
            return activeOrders(c) > 0 ? "Referral codes are valid on the first order only" : null;
        }
        LocalDate expiry = expiry(cp);
        if (expiry.isBefore(today())) {
            return "Sorry, this coupon expired on " + LONG.format(expiry);
        }
        if (pickup != null && pickup.isAfter(expiry)) {
            return "This coupon is valid for pickups till " + LONG.format(expiry);
        }
        if (cp.getBoolean("first_order_only") && activeOrders(c) > 0) {
            return "This coupon is valid on your first order only";
        }
        return null;
    }

    private int discount(String code, int bill) throws JSONException {
        JSONObject cp = coupon(code);
        if (cp == null) {
            return Math.min(bill, seed.getJSONObject("referral").getInt("discount"));
        }
        return Math.min(bill * cp.getInt("percent") / 100, cp.getInt("max"));
    }

    private boolean firstOrderCoupon(JSONObject c) throws JSONException {
        for (JSONObject cp : list(seed.getJSONArray("coupons"))) {
            if (cp.getBoolean("first_order_only") && couponError(c, cp.getString("code"), null) == null) {
                return true;
            }
        }
        return false;
    }

    private JSONObject mycashBalance(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null || c.getInt("credits") <= 0) {
            return fail("No MyCash balance");
        }
        return ok().put("remainingCredits", String.valueOf(c.getInt("credits")))
                .put("msg", "You can pay with MyCash once your invoice is ready");
    }

    private JSONObject credits(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        return c == null ? fail("Please login to see your MyCash") : ok().put("credits", String.valueOf(c.getInt("credits")));
    }

    private JSONObject transactions(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        List<JSONObject> all = c == null ? new ArrayList<>() : list(c.getJSONArray("transactions"));
        Collections.reverse(all);   // newest entry first within a day
        all.sort(Comparator.comparing((JSONObject t) -> t.optString("date")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject t : all) {
            data.put(new JSONObject().put("type", t.getString("type")).put("amount", t.getString("amount"))
                    .put("title", t.getString("title")).put("date", LONG.format(LocalDate.parse(t.getString("date")))));
        }
        return ok().put("data", data);
    }

    private JSONObject promoMessage(String mobile) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null) {
            return fail("Please login to get your referral code");
        }
        return ok().put("promoMessage", referralText("promo_message", c.getString("promo_code")));
    }

    private JSONObject invitation(String code) throws JSONException {
        for (JSONObject c : customers.values()) {
            if (c.has("promo_code") && c.getString("promo_code").equalsIgnoreCase(trim(code))) {
                return ok().put("invitationMessage", referralText("invitation_message", c.getString("promo_code")));
            }
        }
        return fail("Unknown promo code");
    }

    private String referralText(String key, String code) throws JSONException {
        JSONObject r = seed.getJSONObject("referral");
        return r.getString(key).replace("{code}", code).replace("{amount}", String.valueOf(r.getInt("discount")));
    }

    // ---------------------------------------------------------------- Paytm

    private JSONObject rechargeId(String mobile, String amount) throws JSONException {
        JSONObject c = contact(mobile);
        if (c == null) {
            return fail("Login Problem");
        }
        double value = number(amount);
        if (!(value >= 1 && value <= 100000)) {
            return fail("Please enter a valid amount");
        }
        String id = "RC" + (10000 + nextPayment++);
        payments.put(id, new JSONObject().put("id", id).put("mobile", mobile).put("amount", amount.trim()));
        return ok().put("id", id).put("contactid", c.getString("contactid"));
    }

    private JSONObject paytmId(String orderid) throws JSONException {
        for (JSONObject c : customers.values()) {
            JSONObject o = order(c, orderid);
            if (o != null) {
                if (!due(o)) {
                    return fail("Nothing to pay for this order");
                }
                String id = "PT" + o.getString("orderid") + "_" + nextPayment++;
                payments.put(id, new JSONObject().put("id", id).put("mobile", c.getString("mobile"))
                        .put("orderid", o.getString("orderid")).put("amount", String.valueOf(payable(o))));
                return ok().put("paytm_id", id);
            }
        }
        return fail("Order not found");
    }

    /** HMAC-SHA256 (hex) over the sorted query parameters; remembered for the payment's ORDER_ID. */
    private String checksum(Map<String, String> p) throws JSONException {
        String id = trim(p.get("ORDER_ID"));
        if (id.isEmpty() || trim(p.get("TXN_AMOUNT")).isEmpty()) {
            return "";
        }
        TreeMap<String, String> sorted = new TreeMap<>(p);
        sorted.remove("CHECKSUMHASH");
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            data.append(data.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String hash = hmac(data.toString());
        JSONObject pay = payments.get(id);
        if (pay == null) {
            pay = new JSONObject().put("id", id).put("mobile", trim(p.get("MOBILE_NO")));
            payments.put(id, pay);
        }
        pay.put("checksum", hash).put("txn_amount", p.get("TXN_AMOUNT").trim()).put("cust_id", trim(p.get("CUST_ID")));
        return "ORDER_ID=>" + id + "|CHECKSUMHASH=>" + hash;
    }

    /**
     * Gateway result: CHECKSUMHASH must be the one issued for ORDERID and TXNAMOUNT its amount. On
     * TXN_SUCCESS an order payment (salesorder_no or the Paytm id names an order of the mobile)
     * marks the order paid, anything else credits MyCash with the recharge bonus. Empty text means
     * not accepted. A repeated call answers the first result again without crediting twice.
     */
    private String verifyPayment(Map<String, String> p) throws JSONException {
        JSONObject pay = payments.get(trim(p.get("ORDERID")));
        if (pay == null || !pay.has("checksum")) {
            return "";
        }
        if (pay.has("result")) {
            return pay.getString("result");
        }
        if (!pay.getString("checksum").equals(trim(p.get("CHECKSUMHASH")))
                || Math.abs(number(p.get("TXNAMOUNT")) - number(pay.getString("txn_amount"))) > 0.001
                || !"TXN_SUCCESS".equals(trim(p.get("STATUS")))) {
            return "";
        }
        JSONObject c = contact(pay.optString("mobile").isEmpty() ? p.get("mobile") : pay.getString("mobile"));
        if (c == null) {
            return "";
        }
        int amount = (int) Math.round(number(p.get("TXNAMOUNT")));
        JSONObject o = order(c, pay.has("orderid") ? pay.getString("orderid") : p.get("salesorder_no"));
        JSONObject result;
        if (o != null) {
            if (!due(o)) {
                return "";
            }
            int rest = payable(o) - amount;   // OnlinePaymentActivity pays the part MyCash does not cover
            if (rest > 0) {
                if (c.getInt("credits") < rest) {
                    return "";
                }
                c.put("credits", c.getInt("credits") - rest);
                o.put("mycash_used", o.optInt("mycash_used") + rest);
                addTransaction(c, "out", rest, "Paid for order " + o.getString("salesorder_id"));
            }
            o.put("paid", true).put("txnid", trim(p.get("TXNID")));
            result = ok().put("msg", "Payment received for order " + o.getString("salesorder_id"))
                    .put("salesorder_no", o.getString("salesorder_id"));
        } else {
            int percent = amount >= 2000 ? 20 : amount >= 1000 ? 15 : amount >= 500 ? 10 : 0;
            int bonus = amount * percent / 100;
            c.put("credits", c.getInt("credits") + amount + bonus);
            addTransaction(c, "in", amount, "Added to MyCash via Paytm");
            if (bonus > 0) {
                addTransaction(c, "in", bonus, "Recharge bonus " + percent + "%");
            }
            result = ok().put("msg", "Rs " + (amount + bonus) + " credited to MyCash").put("bonus", String.valueOf(bonus))
                    .put("credits", String.valueOf(c.getInt("credits")));
        }
        pay.put("result", result.toString());
        return result.toString();
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed.getString("checksum_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Customer with a contact (registered through create_contact or seeded), else null. */
    private JSONObject contact(String mobile) {
        JSONObject c = mobile == null ? null : customers.get(mobile);
        return c != null && c.has("contactid") ? c : null;
    }

    private JSONObject byContactId(String contactid) throws JSONException {
        for (JSONObject c : customers.values()) {
            if (c.has("contactid") && c.getString("contactid").equals(contactid)) {
                return c;
            }
        }
        return null;
    }

    /** The customer's order whose orderid or salesorder_id is id. */
    private JSONObject order(JSONObject c, String id) throws JSONException {
        if (c == null || id == null) {
            return null;
        }
        for (JSONObject o : list(c.getJSONArray("orders"))) {
            if (o.getString("orderid").equals(id.trim()) || o.getString("salesorder_id").equalsIgnoreCase(id.trim())) {
                return o;
            }
        }
        return null;
    }

    private List<JSONObject> sortedOrders(JSONObject c) throws JSONException {
        List<JSONObject> orders = list(c.getJSONArray("orders"));
        orders.sort(Comparator.comparingInt((JSONObject o) -> Integer.parseInt(o.optString("orderid"))).reversed());
        return orders;
    }

    private int activeOrders(JSONObject c) throws JSONException {
        int n = 0;
        for (JSONObject o : list(c.getJSONArray("orders"))) {
            n += o.getString("status").equals("Cancelled") ? 0 : 1;
        }
        return n;
    }

    private static int bill(JSONObject o) throws JSONException {
        double total = 0;
        for (JSONObject it : list(o.getJSONArray("items"))) {
            total += it.getDouble("quantity") * it.getDouble("price");
        }
        return (int) Math.round(total);
    }

    /** What is left to pay: 0 once paid. */
    private static int payable(JSONObject o) throws JSONException {
        return o.optBoolean("paid") ? 0 : Math.max(0, bill(o) - o.optInt("discount") - o.optInt("mycash_used"));
    }

    /** Invoice exists, not paid yet and something is left to pay. */
    private static boolean due(JSONObject o) throws JSONException {
        return INVOICED.contains(o.getString("status")) && payable(o) > 0;
    }

    private int turnaround(JSONObject o) throws JSONException {
        JSONObject services = seed.getJSONObject("services");
        int days = 0;
        for (String s : o.optString("instruction").split(",")) {
            JSONObject service = services.optJSONObject(s.trim());
            days = Math.max(days, service == null ? 0 : service.getInt("days"));
        }
        return days == 0 ? services.getJSONObject("Wash & Fold").getInt("days") : days;
    }

    private static String category(JSONObject o) {
        String instruction = o.optString("instruction");
        return instruction.isEmpty() || instruction.contains("Wash") || instruction.contains("Laundry") ? "Laundry" : "Dry Clean";
    }

    /** Items for a new order: the estimated clothes at the chosen services' mean rate, plus each product from the price list. */
    private JSONArray estimate(String instruction, String estimated, String products) throws JSONException {
        JSONObject services = seed.getJSONObject("services");
        int sum = 0;
        int count = 0;
        for (String s : instruction.split(",")) {
            JSONObject service = services.optJSONObject(s.trim());
            if (service != null) {
                sum += service.getInt("rate");
                count++;
            }
        }
        int rate = count == 0 ? services.getJSONObject("Wash & Fold").getInt("rate") : Math.round((float) sum / count);
        List<Integer> numbers = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(estimated == null ? "" : estimated);
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group()));
        }
        int pieces = numbers.isEmpty() ? 20 : numbers.size() == 1 ? numbers.get(0) : (numbers.get(0) + numbers.get(1)) / 2;
        JSONArray items = new JSONArray().put(new JSONObject()
                .put("productname", instruction.isEmpty() ? "Clothes" : "Clothes (" + instruction + ")")
                .put("quantity", pieces).put("price", rate).put("unit", "pcs"));
        for (String tag : products.replace("[", "").replace("]", "").split(",")) {
            JSONObject item = priceItem(tag.trim());
            if (item != null) {
                items.put(new JSONObject().put("productname", item.getString("label")).put("quantity", 1)
                        .put("price", Integer.parseInt(item.getString("price"))).put("unit", "pcs"));
            }
        }
        return items;
    }

    private JSONObject priceItem(String label) throws JSONException {
        for (JSONObject category : list(seed.getJSONArray("price_list"))) {
            for (JSONObject group : list(category.getJSONArray("groups"))) {
                for (JSONObject item : list(group.getJSONArray("items"))) {
                    if (!label.isEmpty() && item.getString("label").equalsIgnoreCase(label)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private JSONObject coupon(String code) throws JSONException {
        for (JSONObject cp : list(seed.getJSONArray("coupons"))) {
            if (cp.getString("code").equalsIgnoreCase(code)) {
                return cp;
            }
        }
        return null;
    }

    private static LocalDate expiry(JSONObject cp) throws JSONException {
        return LocalDate.parse(day(cp.getString("expiry")));
    }

    private void addTransaction(JSONObject c, String type, int amount, String title) throws JSONException {
        c.getJSONArray("transactions").put(new JSONObject().put("type", type).put("amount", String.valueOf(amount))
                .put("title", title).put("date", YMD.format(today())));
    }

    private String newPromoCode(String name) {
        String letters = name.toUpperCase().replaceAll("[^A-Z]", "") + "FRESH";
        while (true) {
            String code = letters.substring(0, 4) + (100 + random.nextInt(900));
            boolean taken = false;
            for (JSONObject c : customers.values()) {
                taken |= code.equals(c.optString("promo_code"));
            }
            if (!taken) {
                return code;
            }
        }
    }

    private static LocalDate today() {
        return LocalDate.now(IST);
    }

    /** Seed dates: "+N"/"-N" are days from today, anything else is kept. */
    private static String day(String value) {
        return value.matches("[+-]\\d+") ? YMD.format(today().plusDays(Integer.parseInt(value))) : value;
    }

    /** dd-MM-yyyy (as the app sends) or yyyy-MM-dd; null if neither. */
    private static LocalDate date(String value) {
        for (DateTimeFormatter f : new DateTimeFormatter[]{DMY, YMD}) {
            try {
                return LocalDate.parse(trim(value), f);
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        return null;
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(trim(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("[6-9]\\d{9}");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", "true");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", "false").put("msg", msg);
    }

    private static String[] json(JSONObject o) {
        return new String[]{"application/json", o.toString()};
    }
}
