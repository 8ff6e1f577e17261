/*
 * Checks Entity motion and hit-box overlap with hand-worked numbers.
 */
package LandaVan;

import static org.junit.Assert.*;

import org.junit.Test;

public class EntityTest {

  @Test
  public void updatePositionGoesOnFromRestartAt() {
    Entity entity = new Entity(0L);
    entity.set(0, 10.0F, 20.0F, 100.0F, -40.0F, 0, 0, 0, 1000L);
    entity.updatePosition(1500L);
    // x = 10 + 100 × 500/1000 = 60 and y = 20 - 40 × 0.5 = 0, both worked out from the origin set
    // at 1000.
    assertEquals(60.0F, entity.x, 0.0F);
    assertEquals(0.0F, entity.y, 0.0F);
    entity.restartAt(1500L, 0);
    entity.velX = -100.0F;
    entity.velY = 0.0F;
    entity.updatePosition(2000L);
    // The origin moved to 60 at 1500, so 60 - 100 × 0.5 = 10.
    assertEquals(10.0F, entity.x, 0.0F);
    assertEquals(0.0F, entity.y, 0.0F);
  }

  @Test
  public void overlapsTakesTheSpanInEitherOrder() {
    Entity entity = new Entity(0L);
    entity.set(0, 100.0F, 50.0F, 0.0F, 0.0F, 0, 0, 0, 0L);
    entity.setHitBox(0, 0, 10, 10);
    assertTrue(entity.overlaps(95, 105, 55));
    assertTrue(entity.overlaps(105, 95, 55));
    assertTrue(entity.overlaps(120, 110, 60));
    // The box spans 100 to 110 and 50 to 60, edges included.
    assertFalse(entity.overlaps(111, 120, 55));
    assertFalse(entity.overlaps(90, 99, 55));
    assertFalse(entity.overlaps(95, 105, 61));
  }
}
