/*
 * Stand-in for the operator billing service behind TankGameCanvas.store. There is no payment
 * server here: every request is answered unpaid, so no purchase flag in Records is ever set.
 * Items: 0 full game, 1 auto-attack row, 2 gold 80000, 3 shield row, 4 x2 reward, 5 x2 defence,
 * 6 x2 attack.
 */
public final class StoreService {

    public void request(int item) {
        System.out.println("Billing stand-in: item " + item + " requested, answered unpaid");
    }
}
