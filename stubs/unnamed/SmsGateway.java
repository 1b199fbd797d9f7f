// Stand-in for the SMS billing service: it answers unpaid, so every send fails unless a test's own call has set paid.
package unnamed;

public final class SmsGateway {
    public static boolean paid = false;

    public static boolean send(String body, String address) {
        return paid;
    }
}
