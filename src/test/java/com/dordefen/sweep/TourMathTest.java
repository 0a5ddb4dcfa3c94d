/*
 * Checks the tour's geometry: vector rotation, the camera's view matrix and its inverse, texture
 * coordinates for turned pictures, the transforms between two dordefens' portal sets, crossing a
 * portal, the walk along a transition, the frustum limiter's clamping and the rotation toward the
 * next dordefen. Most tests build a two-photo Sweep from one template of the shipped templates
 * file through twoPhotos, then read its transitions and dordefens directly. The first dordefen's
 * camera lies on the x axis and the walk runs along +x, so cameraAtStart places the camera at that
 * x looking down +x.
 */
package com.dordefen.sweep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.Matrix4Math;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourMathTest {

    /**
     * Each component may be off by 0.01, since float rotations and matrix products don't land
     * exactly; the vector is named in the failure message.
     */
    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals("x of " + v, x, v.x, 0.01f);
        assertEquals("y of " + v, y, v.y, 0.01f);
        assertEquals("z of " + v, z, v.z, 0.01f);
    }

    /**
     * Two 64 × 48 photos with orientation 1 and the one template at the given index of
     * Tours.templates(); the two trailing nulls are passed as they stand.
     */
    private static Sweep twoPhotos(int template) throws Exception {
        return Sweep.createSweep(Tours.photos(2, 64, 48), 1, new Template[] {Tours.templates().getTemplate(template)},
                null, null);
    }

    /** A camera of the given width at the first dordefen's camera, looking ahead */
    private static Camera3D cameraAtStart(Sweep sweep, int width) {
        // The height stays 768, so only the width varies between tests; only x is taken from the
        // first dordefen's camera, and y and z are 0.
        Camera3D camera = new Camera3D(width, 768, sweep.m_fFOV, 1, 5000);
        camera.setPosition(sweep.m_aVoovios.get(0).m_ptCamPos.x, 0, 0, false);
        camera.setDirection(1, 0, 0, true);
        return camera;
    }

    @Test
    public void axisRotationTurnsTheWayRotateYDoes() {
        // A quarter turn of (1,0,0) about +Y gives (0,0,-1), and the axis form must agree with
        // rotateY.
        Vector3 byAxis = new Vector3(1, 0, 0);
        byAxis.rotateAxis((float) Math.PI / 2, VectorMath.UNIT_Y);
        Vector3 byY = new Vector3(1, 0, 0);
        byY.rotateY((float) Math.PI / 2);
        assertVector(0, 0, -1, byY);
        assertVector(byY.x, byY.y, byY.z, byAxis);
    }

    @Test
    public void cameraViewMatrixBringsTheCameraToTheOriginLookingDownMinusZ() {
        // The camera is at (-731,20,40) looking along (1,0,1); its view matrix must send the eye
        // to the origin and the point one m_vOut ahead to (0,0,-1), which holds only if m_vOut has
        // unit length.
        Camera3D camera = new Camera3D(800, 600, 50, 1, 5000);
        camera.setPosition(-731, 20, 40, false);
        camera.setDirection(1, 0, 1, true);
        Matrix4 view = camera.m_oViewMatrix;
        Vector3 eye = camera.m_ptPos.clone();
        view.vectorMult(eye);
        assertVector(0, 0, 0, eye);
        Vector3 ahead = VectorMath.add(camera.m_ptPos, camera.m_vOut);
        view.vectorMult(ahead);
        assertVector(0, 0, -1, ahead);
        // FillArray must put e12 at index 12, so the array keeps the matrix's own element order.
        float[] gl = new float[16];
        view.FillArray(gl);
        assertEquals(view.e12, gl[12], 0f);

        // The camera's matrix inverted is its view matrix, translation included.
        float[] inverse = new float[16];
        Matrix4Math.getInverse(camera.m_oMatrix).FillArray(inverse);
        assertArrayEquals(gl, inverse, 0.01f);

        // Rolling by 30 changes m_vUp, so the clone is checked on the rolled vectors as well as on
        // the position.
        camera.setRoll(30);
        Camera3D copy = camera.Clone();
        assertVector(camera.m_vOut.x, camera.m_vOut.y, camera.m_vOut.z, copy.m_vOut);
        assertVector(camera.m_vUp.x, camera.m_vUp.y, camera.m_vUp.z, copy.m_vUp);
        assertVector(-731, 20, 40, copy.m_ptPos);
    }

    @Test
    public void withoutANeighbourTheTextureMapsAsItIs() {
        HermiteCurveParams curve = new HermiteCurveParams();
        // With -1 as its second argument MappingY returns its input: 0.3 stays 0.3.
        assertEquals(0.3f, curve.MappingY(0.3f, -1, 0.5f), 0f);
        // Orientation 1 is upright, as 0 is, also for a picture taller than wide.
        TextureMappingParams upright = new TextureMappingParams(21, 21);
        upright.setAspect(0.75f);
        upright.computeMappingGrid(-1, 100, 0);
        // upright keeps the orientation its constructor gives, unset is forced to 0, and both
        // grids must match exactly, with a delta of 0.
        TextureMappingParams unset = new TextureMappingParams(21, 21);
        unset.setAspect(0.75f);
        unset.setOrientation(0);
        unset.computeMappingGrid(-1, 100, 0);
        assertArrayEquals(unset.m_aTexCoords, upright.m_aTexCoords, 0f);
    }

    @Test
    public void turnedPicturesSpanTheirWholeTexture() throws Exception {
        Template[] walk = {Tours.templates().getTemplate(Tours.FORWARD_WALK)};
        // Upside down (3) runs across the width backwards; a quarter turn (6), 64 high once
        // turned, down the height.
        Point[] upsideDown = Sweep.createSweep(Tours.photos(2, 64, 48), 3, walk, null, null)
                .m_aVoovios.get(0).m_oMask.m_aTextureCoords;
        // For the 64-wide photo upside down, coordinate 0 sits at x 64 and coordinate 64 at x 0.
        assertEquals(64, upsideDown[0].x, 0.01f);
        assertEquals(0, upsideDown[64].x, 0.01f);
        Point[] turned = Sweep.createSweep(Tours.photos(2, 64, 48), 6, walk, null, null)
                .m_aVoovios.get(0).m_oMask.m_aTextureCoords;
        // A quarter turn makes the picture 64 high, so the same indexes run along y from 64 down
        // to 0.
        assertEquals(64, turned[0].y, 0.01f);
        assertEquals(0, turned[64].y, 0.01f);
    }

    @Test
    public void portalSetsAreOneTransformApart() throws Exception {
        // m_aTR0[1] maps points from the second portal set's space into the first's; each of the
        // two centres must land on its counterpart in m_aPortals[0].
        Sweep sweep = twoPhotos(Tours.TURN_LEFT_90_HORIZONTAL);
        Transition turn = sweep.getTransition(0);
        for (int i = 0; i < 2; i++) {
            Vector3 center = turn.m_aPortals[1][i].m_ptCenter.clone();
            turn.m_aTR0[1].m_oM.vectorMult(center);
            Vector3 global = turn.m_aPortals[0][i].m_ptCenter;
            assertVector(global.x, global.y, global.z, center);
        }
        // TR1[0] is the inverse of TR0[1].
        Vector3 p = new Vector3(12, 3, -40);
        turn.m_aTR0[1].m_oM.vectorMult(p);
        turn.m_aTR1[0].m_oM.vectorMult(p);
        // Applying TR0[1] and then TR1[0] must return (12,3,-40) within 0.01.
        assertVector(12, 3, -40, p);
        // The exit faces left, and the turn's sign says so.
        assertTrue(turn.m_aPortals[0][1].m_vN.z < -0.99f);
        assertTrue(turn.getRotationAngle() < 0);
    }

    @Test
    public void walkingThroughTheFrontPortalCrossesIt() throws Exception {
        Sweep sweep = twoPhotos(Tours.FORWARD_WALK);
        Transition walk = sweep.getTransition(0);
        Portal front = walk.m_aPortals[0][0];
        Vector3 start = sweep.m_aVoovios.get(0).m_ptCamPos;
        // past is one unit beyond the front portal's centre on x; wide shifts that point 200 along
        // z, and the start is shifted the same way, so that path must miss: TestGoThrough checks
        // the portal's extent, not only its plane.
        Vector3 past = VectorMath.add(front.m_ptCenter, new Vector3(1, 0, 0));
        Vector3 wide = VectorMath.add(past, new Vector3(0, 0, 200));
        assertTrue(front.TestGoThrough(start, past));
        // A one-unit step from the start doesn't reach the portal, so nothing is crossed.
        assertFalse(front.TestGoThrough(start, VectorMath.add(start, new Vector3(1, 0, 0))));
        assertFalse(front.TestGoThrough(VectorMath.add(start, new Vector3(0, 0, 200)), wide));

        Camera3D camera = cameraAtStart(sweep, 1024);
        // DIR_0_1 is the direction from the first dordefen to the second.
        assertTrue(walk.TestTransition(Transition.DIR_0_1, start, past, camera));
        // Halfway along, the camera is between the portals; at the end it stands at the next
        // dordefen's camera, in that dordefen's space.
        Vector3 pos = new Vector3();
        Vector3 dir = new Vector3();
        walk.GetPositionAndDirection(0.5f, pos, dir);
        assertTrue(pos.x > front.m_ptCenter.x && pos.x < walk.m_aPortals[0][1].m_ptCenter.x);
        // At t = 1 the position is 0.2 beyond the next camera's x on the x axis, and the direction
        // is still (1,0,0).
        walk.GetPositionAndDirection(1.0f, pos, dir);
        Vector3 next = sweep.m_aVoovios.get(1).m_ptCamPos;
        assertVector(next.x + 0.2f, 0, 0, pos);
        assertVector(1, 0, 0, dir);
    }

    @Test
    public void frustumLimiterKeepsTheViewOnThePicture() throws Exception {
        Sweep sweep = twoPhotos(Tours.FORWARD_WALK);
        Dordefen first = sweep.m_aVoovios.get(0);
        Camera3D camera = cameraAtStart(sweep, 512);
        // Init reads the sweep and UpdateFrustum reads the camera's frustum; both come before any
        // Test call.
        FrustumLimiter limiter = new FrustumLimiter();
        limiter.Init(sweep);
        limiter.UpdateFrustum(camera);

        // With 90 as the last argument the right edge hits the picture's border, and Test turns
        // the camera back to between 1 and 45 degrees off +x.
        limiter.Test(camera, first, 0, 0, 0, 0, 90);
        assertEquals("right", limiter.getTriggerIntersection());
        // getAngle is in radians; 57.295776 is 180/π, so 1.5708 becomes 90.
        float yaw = camera.m_vOut.getAngle(VectorMath.UNIT_X, VectorMath.UNIT_Y) * 57.295776f;
        assertTrue(yaw > 1 && yaw < 45);
        // With -1 nothing triggers, so the trigger reads "none".
        limiter.Test(camera, first, 0, 0, 0, 0, -1);
        assertEquals("none", limiter.getTriggerIntersection());

        // Moving forward is allowed past the camera, not behind it.
        limiter.Test(camera, first, 50, 0, 0, 0, 0);
        assertEquals(first.m_ptCamPos.x + 50, camera.m_ptPos.x, 0.01f);
        // Stepping back 100 would put the camera 50 behind the first dordefen's camera, so Test
        // leaves x at +50.
        limiter.Test(camera, first, -100, 0, 0, 0, 0);
        assertEquals(first.m_ptCamPos.x + 50, camera.m_ptPos.x, 0.01f);
    }

    @Test
    public void rotationEndsFacingTheNextDordefen() throws Exception {
        Sweep sweep = twoPhotos(Tours.TURN_RIGHT_30);
        Dordefen first = sweep.m_aVoovios.get(0);
        Camera3D camera = cameraAtStart(sweep, 1024);
        FrustumLimiter limiter = new FrustumLimiter();
        limiter.Init(sweep);
        Rotation rotation = new Rotation(sweep);
        // Setup takes the transition, the current dordefen, the camera and the limiter; at t = 0
        // the rotation starts at the camera's position, and halfway along the direction has turned
        // to a positive z.
        rotation.Setup(sweep.getTransition(0), first, camera, limiter);
        Vector3 pos = new Vector3();
        Vector3 dir = new Vector3();
        rotation.GetPositionAndDirection(0, pos, dir);
        assertVector(camera.m_ptPos.x, camera.m_ptPos.y, camera.m_ptPos.z, pos);
        rotation.GetPositionAndDirection(0.5f, pos, dir);
        assertTrue("turns right: " + dir, dir.z > 0);
    }
}
