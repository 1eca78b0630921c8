/*
 * Positions an M3G Camera that trails a point on the board. Callers set the look-at point
 * (targetPos) and the eye (location), either directly or with easing. followHead, follow and
 * update then build an offset by rotating and translating the movement Transform, and add its
 * translation to targetPos to get the eye. They turn eye, target and up into a look-at matrix
 * through MatrixUtil.buildMatrix, copy it into the shared transform and hand that to the camera.
 * The mode field picks the offset: modes 0 and 1 sit 5.5 units out with a -55 degree tilt about Z,
 * and mode 2 sits 0.2 out with a -2 degree tilt.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * 相机控制类
 */
public final class CameraController {
   //摄像头相对于蛇体偏离的目标向量
    private static final Vec3 backCamToTarget = new Vec3(Config.directions[0][0], 0.0f, Config.directions[0][1]);
    /**
     * Look-at matrix handed to the camera. The constructor passes it while it is still identity,
     * and each builder refills it with set before it is sent again.
     */
    private Transform transform = new Transform();
    //相机的位置(位置矢量等)
    private Vec3 location = new Vec3();
    /**
     * Point the camera looks at. setTarget writes it, and some modes also move it in place: mode 2
     * adds 0.8 to y and mode 1 adds the look-ahead.
     */
    private Vec3 targetPos = new Vec3();
    /**
     * World up (+Y) for buildMatrix; the eye-to-target line must not be parallel to it.
     */
    private Vec3 up = new Vec3(0.0f, 1.0f, 0.0f);
    /**
     * Scratch for the horizontal unit direction from the offset eye toward the target, used by the
     * mode 1 look-ahead.
     */
    private Vec3 sight = new Vec3();
    /**
     * Scratch for the mode 1 eye point before the look-ahead is added.
     */
    private Vec3 headPos = new Vec3();
    
    //变换矩阵
    private float[] matrix;
    /**
     * Rotation stored by setRotation. update starts movement from it in modes 1 and 2; followHead
     * and follow ignore it.
     */
    private Transform rotation = new Transform();
    /**
     * Reset to identity, or set from rotation, at the start of every followHead, followDirection
     * and update call, so nothing carries over between calls.
     */
    private Transform movement;
    //速度参数
    private float snakeSpeed;
    //摄像头
    private Camera camera;
    //头部转向标志
    private boolean isTurning;
    
    //摄像模式
    public int mode;
    
    /**
     * width and height are the viewport's, giving the aspect ratio; 60 degree vertical field of
     * view, near plane 0.5, far plane 50.
     */
    public CameraController(final int width, final int height, final int mode) {
        this.rotation = new Transform();
        this.movement = new Transform();
        this.snakeSpeed = 0.0f;
        this.camera = null;
        this.isTurning = true;
        this.camera = new Camera();
        //新建视景体，视距
        this.camera.setPerspective(60.0f, (float) width / height, 0.5f, 50.0f);
        // mode is read by followHead, follow and update, which have cases for 0, 1 and 2.
        this.mode = mode;
        
        //调用setTransform(…)批量的设定摄像机位置矢量
        this.camera.setTransform(this.transform);
    }
    
    public final Camera getCamera() {
        return this.camera;
    }
    
    /**
     * Rebuilds the look-at from the current location and targetPos without changing either; use it
     * after setPos or setTarget so their values show.
     */
    public final void updateTransform() {
        this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
        this.camera.setTransform(this.transform);
    }
    
    public final Vec3 getLocation() {
        return this.location;
    }
    
    /**
     * Eases x and z by n*0.15 of the gap and snaps y. Example: targetPos.x 0, x 10, n 1 moves x to
     * 1.5; n near 6.67 lands on the goal and a larger n overshoots.
     */
    public final void setTarget(final float x, final float y, final float z, final float n) {
        this.targetPos.x += (x - this.targetPos.x) * (n * 0.15f);
        this.targetPos.y = y;
        this.targetPos.z += (z - this.targetPos.z) * (n * 0.15f);
    }
    
    public final void setTarget(final float x, final float y, final float z) {
        this.targetPos.x = x;
        this.targetPos.y = y;
        this.targetPos.z = z;
    }
    
    public final void setPos(final float x, final float y, final float z) {
        this.location.x = x;
        this.location.y = y;
        this.location.z = z;
    }
    
    public final void setPos(final float x, final float y, final float z, final float weight) {
        // Eases all axes by weight*0.2 of the remaining distance; for weight equal to 5 or more this
        // reaches or overshoots the goal.
        this.location.x += (x - this.location.x) * (weight * 0.2f);
        this.location.y += (y - this.location.y) * (weight * 0.2f);
        this.location.z += (z - this.location.z) * (weight * 0.2f);
    }
    
    /**
     * Places the eye from a yaw in degrees about Y and sends the result to the camera; location is
     * overwritten, not eased.
     */
    public final void followHead(final float heading) {
        this.movement.setIdentity();
        float degrees;
        // Mode 0 always looks from a fixed 90 degree yaw; other modes use the given heading.
        if(this.mode == 0) {
        	degrees = 90.0f;
        }
        else {
        	degrees = heading;
        }
        // The offset is yaw about Y, then tilt about Z, then a push along -X, all read back as one
        // translation. Mode 0 traced: the -55 tilt turns (-5.5, 0, 0) into about (-3.15, 4.50, 0),
        // and the 90 degree yaw turns that into (0, 4.50, 3.15).
        this.movement.postRotate(degrees, 0.0f, 1.0f, 0.0f);
        switch(this.mode) {
        	case 0: {
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                this.matrix = MatrixUtil.getTranslation(this.movement);
                break;
            }
        	case 1: {
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                this.matrix = MatrixUtil.getTranslation(this.movement);
                break;
            }
        	case 2: {
                this.movement.postRotate(-2.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-0.2f, 0.0f, 0.0f);
                // Adds 0.8 to whatever targetPos.y holds on every call, so the raised value is
                // both the base of the eye and the look-at point.
                this.targetPos.y += 0.8f;
                this.matrix = MatrixUtil.getTranslation(this.movement);
                break;
            }
        }
        // Eye equals target plus offset; with the mode 0 numbers above, target (2, 0, 2) gives an
        // eye at about (2, 4.50, 5.15).
        this.location.x = this.targetPos.x + this.matrix[0];
        this.location.y = this.targetPos.y + this.matrix[1];
        this.location.z = this.targetPos.z + this.matrix[2];
        this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
        this.camera.setTransform(this.transform);
    }
    
    //set摄像头的目标向量与位置
    public final void follow(final Vec3 direction) {
        switch(this.mode) {
        	case 0: {
                this.followDirection(CameraController.backCamToTarget);
                break;
            }
        	case 1: {
                this.followDirection(direction);
                break;
            }
        	case 2: {
                this.followDirection(direction);
                break;
            }
        }
        this.camera.setTransform(this.transform);
    }
    //摄像头跟随方向函数实现
    private void followDirection(final Vec3 direction) {
        this.movement.setIdentity();
        this.isTurning = true;
        if(direction.x < 0.0f) {
            this.movement.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
        }
        if(direction.z < 0.0f) {
            this.movement.postRotate(90.0f, 0.0f, 1.0f, 0.0f);
        }
        if(direction.z > 0.0f) {
            this.movement.postRotate(-90.0f, 0.0f, 1.0f, 0.0f);
        }
        switch(this.mode) {
        	case 0: {
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                break;
            }
        	case 1: {
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                // headPos is the plain offset eye, and sight is the flattened unit vector from it
                // toward the target, stretched to 1.25. Target and eye both shift by sight, so the
                // camera keeps its offset while looking 1.25 units further ahead.
                this.matrix = MatrixUtil.getTranslation(this.movement);
                this.headPos.x = this.targetPos.x + this.matrix[0];
                this.headPos.y = this.targetPos.y + this.matrix[1];
                this.headPos.z = this.targetPos.z + this.matrix[2];
                Vec3.subtract(this.sight, this.targetPos, this.headPos);
                this.sight.y = 0.0f;
                this.sight.normalize();
                this.sight.x *= 1.25f;
                this.sight.z *= 1.25f;
                Vec3.add(this.targetPos, this.targetPos, this.sight);
                this.setPos(this.headPos.x + this.sight.x, this.headPos.y + this.sight.y, this.headPos.z + this.sight.z);
                this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
                // Returns before the shared tail; location and transform are already set here.
                return;
            }
        	case 2: {
                this.movement.postRotate(-2.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-0.2f, 0.0f, 0.0f);
                this.targetPos.y += 0.8f;
                break;
            }
            // Any mode other than 0 to 2 keeps location as it is and only refreshes the look-at.
            default: {
                this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
                return;
            }
        }
        // Shared tail for modes 0 and 2: the eye snaps to target plus offset.
        this.matrix = MatrixUtil.getTranslation(this.movement);
        this.location.x = this.targetPos.x + this.matrix[0];
        this.location.y = this.targetPos.y + this.matrix[1];
        this.location.z = this.targetPos.z + this.matrix[2];
        this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
    }
    
    
    //摄像头更新
    public final void update(final boolean idle, final int spinCount) {
        this.movement.setIdentity();
        switch(this.mode) {
        	case 0: {
                //绕Y轴旋转90度，再绕Z轴旋转-55度
                this.movement.postRotate(90.0f, 0.0f, 1.0f, 0.0f);
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                //设置位移量
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                //获取平移相对量
                this.matrix = MatrixUtil.getTranslation(this.movement);
                
                //平滑更新相机位置
                this.location.x += (this.targetPos.x + this.matrix[0] - this.location.x) * 0.15f;
                // Only y snaps; x and z close 15% of the gap per call, so a gap of 4 shrinks to
                // 3.4, then 2.89.
                this.location.y = this.targetPos.y + this.matrix[1];
                this.location.z += (this.targetPos.z + this.matrix[2] - this.location.z) * 0.15f;
                break;
            }
        	case 1: {
                // Mode 1 starts from the rotation given to setRotation instead of a fixed yaw.
                this.movement.set(this.rotation);
                this.movement.postRotate(-55.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-5.5f, 0.0f, 0.0f);
                this.matrix = MatrixUtil.getTranslation(this.movement);
                if (!idle) {
                    this.headPos.x = this.targetPos.x + this.matrix[0];
                    this.headPos.y = this.targetPos.y + this.matrix[1];
                    this.headPos.z = this.targetPos.z + this.matrix[2];
                    Vec3.subtract(this.sight, this.targetPos, this.headPos);
                    this.sight.y = 0.0f;
                    this.sight.normalize();
                    // Adds a speed-based term to the easing factor; for spinCount=525000 it gives 2,
                    // making the factor 2.8 and overshooting the target.
                    this.snakeSpeed = spinCount * 2.0f / 525000.0f;
                    // The first update after construction or a followDirection call looks 1.25
                    // times as far ahead, then clears isTurning.
                    if (this.isTurning) {
                        this.sight.x *= 1.25f;
                        this.sight.z *= 1.25f;
                        this.isTurning = false;
                    }
                    // Shifts the stored targetPos itself, so the look-at stays ahead by sight
                    // until the caller sets it again.
                    Vec3.add(this.targetPos, this.targetPos, this.sight);
                    // With spinCount 0 the weight is 0.8, so the eye covers 0.8*0.2 = 16% of the
                    // gap per call; spinCount 262500 gives weight 1.8, or 36%.
                    this.setPos(this.headPos.x + this.sight.x, this.headPos.y + this.sight.y, this.headPos.z + this.sight.z, 0.8f + this.snakeSpeed);
                    break;
                }
                // With idle true the camera eases straight to the offset point without the
                // look-ahead.
                this.setPos(this.targetPos.x + this.matrix[0], this.targetPos.y + this.matrix[1], this.targetPos.z + this.matrix[2], 0.8f);
                break;
            }
        	case 2: {
                // Mode 2 snaps the eye to target plus a short, nearly level offset: before the
                // rotation, -0.2 along X tilted -2 degrees is about (-0.20, 0.007, 0).
                this.movement.set(this.rotation);
                this.movement.postRotate(-2.0f, 0.0f, 0.0f, 1.0f);
                this.movement.postTranslate(-0.2f, 0.0f, 0.0f);
                this.matrix = MatrixUtil.getTranslation(this.movement);
                this.targetPos.y += 0.8f;
                this.setPos(this.targetPos.x + this.matrix[0], this.targetPos.y + this.matrix[1], this.targetPos.z + this.matrix[2]);
                break;
            }
        }
        // Runs for every mode, so even an unknown mode re-sends the look-at from the current
        // location and target.
        this.transform.set(MatrixUtil.buildMatrix(this.location, this.targetPos, this.up));
        this.camera.setTransform(this.transform);
    }
    
    /**
     * array holds an angle in degrees and an axis x, y, z, as postRotate takes them. It replaces
     * any earlier rotation and needs at least four elements.
     */
    public final void setRotation(final float[] array) {
        this.rotation.setIdentity();
        this.rotation.postRotate(array[0], array[1], array[2], array[3]);
    }
}
