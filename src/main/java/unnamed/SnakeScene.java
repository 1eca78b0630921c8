/*
 * Loads every 3D asset the game places and holds the scene graph for up to two snakes. The
 * constructor loads in a fixed order: star sprite template, snake mesh, food and spec sprites,
 * obstacles. It then gives each snake a segment Group holding a body Group with its mesh and an
 * empty tail Group. selectNode hands out duplicates of the loaded templates by type code,
 * showStarOrbit builds and spins a ring of stars over a snake, and reset detaches the snakes and
 * rings. The loaders share the image and spriteTemp scratch fields and one Appearance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * 游戏各种元素的场景节点
 */
public final class SnakeScene {

	private static String snakeModelPath = "/snake.m3g";
	private static String obstaclesPath = "/obstacles.m3g";
	private static String headPathPrefix = "/head_";
	private static String foodPathPrefix = "/food_";
	/**
	 * Number of food images, /food_0.png to /food_3.png; selectNode codes 16 to 19 pick them.
	 */
	private static int foodNum = 4;
	private static String specPathPrefix = "/spec_";
	/**
	 * Number of spec images; selectNode codes 65 to 70 pick indexes 0 to 5.
	 */
	private static int specNum = 6;
	private static String starSpritePath = "/spri_star.png";
	/**
	 * Stars per orbit ring.
	 */
	private static int starOrbitNumber = 6;

	//所有食物精灵节点的Vector
	private Vector foodNodes = new Vector();
	//所有特殊精灵点缀Vector
	private Vector specNodes = new Vector();
    //障碍物Vector
	private Vector obstacleNodes = new Vector();
	//蛇块位置的临时矢量
	private Vec3 location = new Vec3();    
    
	//星星精灵根节点，也就是所有星星精灵的父节点，所有星轨的父节点
	private Group orbitRoot = new Group();
	//场景根节点
	private Group sceneRoot = new Group();
	//星轨节点数组
    private Group[] starOrbitNodes = new Group[2];
    //每条蛇的根组节点
    private Group[] segments = new Group[2];
    //蛇的body与尾巴组节点
    private Group[] BodyNodes = new Group[2];
    private Group[] TailNodes = new Group[2];
    //模型节点
    private Mesh[] bodyMeshes = new Mesh[2];
    /**
     * Scratch result used only inside selectNode.
     */
    private Node currentNode = null;             
    /**
     * Shared scratch sprite overwritten by each loader and by showStarOrbit; what gets stored is
     * always a duplicate of it.
     */
    private Sprite3D spriteTemp;
    //星星精灵模板
    private Sprite3D spriteTemplate;

    /**
     * Each snake's head texture, filled by loadSnake; setEye swaps the image inside it.
     */
    private Texture2D[] textures = new Texture2D[2];
    private Image2D image = null;
    /**
     * Scratch for getSegmentPose.
     */
    private Transform transformTemp = new Transform();

    /**
     * Degrees each orbit turns about Y per showStarOrbit call; 36 calls make a full turn.
     */
    private float angle = 10.0f;
    /**
     * Radians between neighbouring stars, set in showStarOrbit to 2π divided by starOrbitNumber.
     */
    private float angleSpeed;
    /**
     * Snake count recorded by addSegmentNode; reset loops this many times.
     */
    private byte snakeNum;
    //蛇头的外观编号
    public  byte[] eyeId = new byte[2];
    /**
     * Whether each snake's orbit exists; showStarOrbit builds one only while this is false.
     */
    private boolean[] isShowStarOrbit = new boolean[2];
    /**
     * One Appearance shared by every sprite the loaders build, so a change to it shows on all of
     * them.
     */
    private Appearance appearance = new Appearance();
    
    //场景的默认初始化
    public SnakeScene(byte snakeNum) {
        //设置alpha相关属性
        appearance.setCompositingMode(new CompositingMode());
        // Must be set before the loaders run, since every Sprite3D takes this appearance; a
        // threshold of 1.0 draws only fully opaque pixels.
        appearance.getCompositingMode().setAlphaThreshold(1.0f);
        //加载星星精灵，由image2D加载模型
        loadStarSprite();
        //加载所需模型：蛇，食物，特效，障碍物
        initAssets();
         //添加蛇身节点
        addSegmentNode(snakeNum);
        //添加星星精灵节点（为自定义节点，分父节点，子节点，其子节点为一个星轨中的所有星星精灵）
        sceneRoot.addChild(orbitRoot);
    }
    
    //为每条蛇新建组节点并加入场景
    public final void addSegmentNode(byte bodySegNumber) {
        // bodySegNumber is the snake count and must not exceed 2, the length of every per-snake
        // array; bodyMeshes must already be loaded by loadSnake.
        for(int i=0;i<bodySegNumber;i++){
        	//将分组根节点新建至场景根节点上
	        this.segments[i] = null;
	        System.gc();
	        this.segments[i] = new Group();
	        // Segment groups go into sceneRoot ahead of orbitRoot, which the constructor adds
	        // after this returns.
	        sceneRoot.addChild(this.segments[i]);
	
	        this.BodyNodes[i] = null;
	        System.gc();
	        this.BodyNodes[i] = new Group();
	        // An M3G node can have only one parent, so a mesh can be added here again only after
	        // reset has removed it from the old body group.
	        this.BodyNodes[i].addChild(bodyMeshes[i]);
	        this.segments[i].addChild(this.BodyNodes[i]);
	        
	        this.TailNodes[i] = null;
	        System.gc();
	        this.TailNodes[i] = new Group();
	        this.segments[i].addChild(this.TailNodes[i]);
        }
        snakeNum = bodySegNumber;
    }
    
    //某蛇块显示星星精灵
    public final void showStarOrbit(byte snakeId) {
        //若该蛇块的精灵星轨没有根据蛇的位置新建，则新建一个分组根节点，用于管理该蛇块的星星精灵
        if(!isShowStarOrbit[snakeId]) {
	        // The position is read once, from the body group's world transform, when the ring is
	        // built; later moves of the snake do not carry an existing ring along.
	        Vec3.copy(location, getSegmentPose(snakeId));
	        isShowStarOrbit[snakeId] = true;
	        
	        starOrbitNodes[snakeId] = new Group();
	        //设置变换矩阵
	        starOrbitNodes[snakeId].setTranslation(location.x, location.y+0.3f, location.z);
	        
	        //根据蛇的位置，新建该蛇位置的星轨（分组管理节点）
	        angleSpeed = (float)(2 * Math.PI / starOrbitNumber);
	        // Stars sit evenly on a circle of radius halfTile; with 6 stars the step is
	        // 2π/6, about 1.047 rad, or 60 degrees apart.
	        for(int i=0;i<starOrbitNumber;i++) {
	            // The child actually added is a second duplicate of this positioned copy, so each
	            // star is its own node.
	            spriteTemp = (Sprite3D)spriteTemplate.duplicate();//复制 starSprite
	            spriteTemp.setTranslation((float)(ChessBoard.halfTile * Math.cos(angleSpeed*i)), 0.6f, (float)(ChessBoard.halfTile * Math.sin(angleSpeed*i)));
	            //　将模板复制入orbitNodes[]中
	            starOrbitNodes[snakeId].addChild((Sprite3D)spriteTemp.duplicate());
	        }
	        //根据 orbits[] 的星星精灵所构成的星轨，复制入orbitRoot
	        orbitRoot.addChild(starOrbitNodes[snakeId]);
        }
        // Runs on every call, the first included, turning the whole ring by angle about Y; three
        // calls leave it 30 degrees around.
        starOrbitNodes[snakeId].postRotate(angle, 0, 1, 0);
    }
    
    //某蛇块隐藏星星精灵
    public final void hideStarOrbit(byte bodySegNumber) {
        // Clearing the flag makes the next showStarOrbit build a fresh ring at the snake's current
        // position.
        orbitRoot.removeChild(starOrbitNodes[bodySegNumber]);
        isShowStarOrbit[bodySegNumber] = false;
    }
    
    //播放某蛇块的动画
    public final void animateSegment(int id, byte bodySegNumber) {
    	// Passes id to animate as the world time for the mesh's animation tracks.
    	bodyMeshes[bodySegNumber].animate(id);
    }
    
    //获取某蛇块的位置矢量
    public final Vec3 getSegmentPose(byte bodySegNumber) {
    	// The composite transform runs from the scene root down to this body group; each call
    	// returns a new Vec3 built from its translation.
    	BodyNodes[bodySegNumber].getCompositeTransform(transformTemp);
        return new Vec3(MatrixUtil.getTranslation(transformTemp));
    }
    
    //获取场景根节点
    public final Group getSceneRoot() {
        return sceneRoot;
    }
    //获取分组管理节点
    public final Group getGroup() {
        return orbitRoot;
    }
    //获取某蛇块的分组管理
    public final Group getBodyNode(byte bodySegNumber) {
        return BodyNodes[bodySegNumber];
    }
    //获取某蛇块的尾巴分组管理
    public final Group getTailNode(byte bodySegNumber) {
        return TailNodes[bodySegNumber];
    }
    //分别初始化场景元素，蛇，食物，特效，障碍物。
    private void initAssets() {
    	// loadSnake fills bodyMeshes and textures, which addSegmentNode and setEye later read.
    	loadSnake();
    	loadFood();
    	loadSpec();
    	loadObstacles();
    }
    //根据所有模型块的组管理，删除并移除场景节点
    public final void reset() {
		// The old orbit root leaves the scene and a new empty one takes its place, so every star
		// ring is dropped together.
		sceneRoot.removeChild(orbitRoot);  //移除orbitRoot
    
		//移除所有子节点
		for(int i=0;i<orbitRoot.getChildCount();i++){
			orbitRoot.removeChild(orbitRoot.getChild(i));
		}
		orbitRoot = null;            //新建orbitRoot
		System.gc();
		orbitRoot = new Group();     
		sceneRoot.addChild(orbitRoot);
		
		// After this loop no snake groups remain in sceneRoot; addSegmentNode must run again to
		// show snakes.
		for(int i=0;i<snakeNum;i++){
			sceneRoot.removeChild(segments[i]);  //移除segment模型的组管理节点
			// Detaching the mesh lets addSegmentNode attach it to a new body group later.
			BodyNodes[i].removeChild(bodyMeshes[i]);       //组管理节点
			segments[i].removeChild(BodyNodes[i]);        
			segments[i].removeChild(TailNodes[i]);       
			isShowStarOrbit[i] = false;
			orbitRoot.removeChild(starOrbitNodes[i]);
			starOrbitNodes[i] = null;
			
			//segment所有模型的子节点也要迭代移除
			for(int j=0;j<segments[i].getChildCount();j++){
				segments[i].removeChild(segments[i].getChild(j));
			}
			//所有模型组管理节点的子节点也要循环移除
			for(int j=0;j<BodyNodes[i].getChildCount();j++){
				BodyNodes[i].removeChild(BodyNodes[i].getChild(j));
			}
			//同上
			for(int j=0;j<TailNodes[i].getChildCount();j++){
				TailNodes[i].removeChild(TailNodes[i].getChild(j));
			}
		}
    }

	//按类型选取(复制)节点
	public final Node selectNode(byte type) {
		
		// Type codes carry a category bit: 0x10 food, 0x20 obstacle, 0x40 spec. For example 18
		// (0x12) has the 0x10 bit and picks food 2, and 65 (0x41) picks spec 0.
		currentNode = null;
		
		//食物
		if((type&0x10)==0x10) {
			switch(type) {
				case 16:
					currentNode = (Node)foodNodes.elementAt(0);
					break;
				case 17:
					currentNode = (Node)foodNodes.elementAt(1);
					break;
				case 18:
					currentNode = (Node)foodNodes.elementAt(2);
					break;
				case 19:
					currentNode = (Node)foodNodes.elementAt(3);
					break;
			}
		}
	
		//墙
		if((type&0x20)==0x20) {
			switch(type) {
				case 32:
					// Code 32 maps to the single mesh at index 1 and 33 to the grouped obstacle at
					// index 0, matching the order loadObstacles adds them.
					currentNode = (Node)obstacleNodes.elementAt(1);
					break;
				case 33:
					currentNode = (Node)obstacleNodes.elementAt(0);
					break;
			}
		}
		
		//特效精灵
		if((type&0x40)==0x40) {
			switch(type) {
				case 65:
					currentNode = (Node)specNodes.elementAt(0);
					break;
				case 66:
					currentNode = (Node)specNodes.elementAt(1);
					break;
				case 67:
					currentNode = (Node)specNodes.elementAt(2);
					break;
				case 68:
					currentNode = (Node)specNodes.elementAt(3);
					break;
				case 69:
					currentNode = (Node)specNodes.elementAt(4);
					break;
				case 70:
					currentNode = (Node)specNodes.elementAt(5);
					break;
			}
		}
		
		// A duplicate is returned, so each caller gets its own node and the stored templates are
		// never placed in the scene themselves.
		return (Node)currentNode.duplicate();
    }
    
	//食物节点（精灵）载入
    private void loadFood() {
    	image = null;
        for(int i=0;i<foodNum;i++) {
            try {
            	// Builds paths such as /food_2.png; Loader returns an array, and its first object
            	// is taken as the Image2D.
            	image = (Image2D)Loader.load(new StringBuffer().append(foodPathPrefix).append(i).append(".png").toString())[0];
            } catch(IOException e) {
                e.printStackTrace();
            }
            spriteTemp = new Sprite3D(true, image, appearance);
            spriteTemp.translate(ChessBoard.halfTile, 0.3f, ChessBoard.halfTile);
            spriteTemp.scale(0.7f, 0.7f, 0.7f);
            // spriteTemp is reused on the next pass, so the list keeps a duplicate of it.
            foodNodes.addElement(spriteTemp.duplicate());
        }
    }
    
    //特效精灵载入
    private void loadSpec() {
    	image = null;
        for(int i=0;i<specNum;i++) {
            try {
            	image = (Image2D)Loader.load(new StringBuffer().append(specPathPrefix).append(i).append(".png").toString())[0];
            } catch(IOException e) {
                e.printStackTrace();
            }
            spriteTemp = new Sprite3D(true, image, appearance);
            spriteTemp.translate(ChessBoard.halfTile, 0.3f, ChessBoard.halfTile);
            // Same placement as food, without the 0.7 scale.
            specNodes.addElement(spriteTemp.duplicate());
        }
    }
    
    //星星精灵模板的初始化
    private void loadStarSprite() {
    	image = null;
        try {
        	image = (Image2D)Loader.load(starSpritePath)[0];
        } catch(IOException e) {
            e.printStackTrace();
        }
        spriteTemp = new Sprite3D(true, image, appearance);
        spriteTemp.scale(0.3f, 0.3f, 0.3f);
        // The template stays at the origin, scaled to 0.3; showStarOrbit copies it and sets each
        // star's position.
        spriteTemplate = (Sprite3D)spriteTemp.duplicate();
    }

    /*
    初始化障碍物方法。
    */
    private void loadObstacles() {
        //初始化Object3D 节点数组
    	Object3D[] objects = null;
    	Node node = null;
    	
        Group group = new Group();//新建组管理节点，用于管理模型
        //模型文件中的父组节点
        Group parent = null;
        
        //初始化World节点，用于调用getChild（）；
        World world = null;

        //加载模型文件
        try {
            objects = Loader.load(obstaclesPath);
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        //模型文件中的World节点
        world = (World)objects[2];

        // The World sits at index 2 of the loaded objects. Its child 1 holds the first obstacle
        // mesh and a sub-group; its child 0 holds the second mesh.
        parent = (Group)world.getChild(1);
        // This mesh is edited in place: flat shading, no normals or material, and texture blend
        // 228, which is Texture2D.FUNC_REPLACE. The texel colour is drawn unlit, so normals are
        // not needed.
        node = parent.getChild(0);
        //设置渲染模式
        ((Mesh)node).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
        ((Mesh)node).getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
        //设置平移
        node.setTranslation(0, 0, 0);
        //清除法线
        ((Mesh)node).getVertexBuffer().setNormals(null);
        //设置混合参数
        ((Mesh)node).getAppearance(0).setMaterial(null);
        ((Mesh)node).getAppearance(0).getTexture(0).setBlending(228);
        //渲染节点放置入组管理节点中
        group.addChild((Node)node.duplicate());

        parent = (Group)world.getChild(1);
        node = (Group)parent.getChild(1);
        // The sub-group is duplicated first, and the first mesh inside it gets the same settings.
        node = (Group)node.duplicate();

        //同上
        ((Mesh)((Group)node).getChild(0)).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
        ((Mesh)((Group)node).getChild(0)).getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
        ((Mesh)((Group)node).getChild(0)).getVertexBuffer().setNormals(null);
        ((Mesh)((Group)node).getChild(0)).getAppearance(0).setMaterial(null);
        ((Mesh)((Group)node).getChild(0)).getAppearance(0).getTexture(0).setBlending(228);
        // Inside the combined group the sub-group sits 0.8 up and 0.4 along z.
        node.setTranslation(0.0f, 0.8f, 0.4f);
        
        group.addChild(node);
        group.setTranslation(0, 0, 0);
        // Stored at index 0, selectNode code 33: a copy of the first mesh plus the raised
        // sub-group.
        obstacleNodes.addElement(group);

        parent = (Group) world.getChild(0);
        node = ((Mesh)parent.getChild(0));

        //同上
        ((Mesh)node).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
        ((Mesh)node).getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
        //设置平移
        node.setTranslation(0, 0, 0);
        //清除法线
        ((Mesh)node).getVertexBuffer().setNormals(null);
        //设置混合参数
        ((Mesh)node).getAppearance(0).setMaterial(null);
        ((Mesh)node).getAppearance(0).getTexture(0).setBlending(228);
        obstacleNodes.addElement(node.duplicate());
    }
    /*
        某蛇块设置蛇头
     */
    public final void setEye(byte eyeIndex,byte id) {
    	Image2D headImage = null;
        try {
        	// Path is /head_ followed by eyeIndex and _128X128.png.
        	headImage = (Image2D)Loader.load(new StringBuffer().append(headPathPrefix).append(eyeIndex).append("_128X128.png").toString())[0];
        } catch(IOException e) {
            e.printStackTrace();
        }
        eyeId[id] = eyeIndex;
        // Only snake id's texture changes, because loadSnake gave snake 1 its own texture copy;
        // eyeId records the chosen index.
        textures[id].setImage(headImage);
    }

    private void loadSnake() {
        //初始化Object3D 节点，以及调用package library的load方法
    	Object3D[] objects = null;//获取3d模组组
    	Group group = null;
        Object3D node = null;

    	
        //加载模型文件
        try {
        	//通过M3G的Loader加载模型文件
        	objects = Loader.load(snakeModelPath);
        } catch(IOException e) {
            e.printStackTrace();
        }

        //包含蛇的模型的Group节点（模型又是仅有蛇的mesh）
        World world = (World)objects[2];

        //将模型节点进行层次向下分解，得到所要求的mesh；
        group = (Group)world.getChild(0);
        //从模型节点下的组得到其子叶节点（即最顶端mesh，层级为二）;
        node = group.getChild(0);
        node = (MorphingMesh)node;
        
        //设置模型渲染的模式
        ((MorphingMesh)node).getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
        ((MorphingMesh)node).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
        ((MorphingMesh)node).getAppearance(0).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
        ((MorphingMesh)node).getAppearance(0).setMaterial(null);
        ((MorphingMesh)node).getAppearance(0).getTexture(0).setBlending(228);
        ((MorphingMesh)node).getVertexBuffer().setNormals(null);
        ((MorphingMesh)node).getMorphTarget(0).setNormals(null);
        ((MorphingMesh)node).getMorphTarget(0).setTexCoords(0, null, 0, null);

        //复制两条蛇的模型，第二条使用独立的外观与纹理
        bodyMeshes[0] = (Mesh)node.duplicate();
        // The next two lines give snake 1 its own appearance and a copy of snake 0's texture, so
        // setEye can change one head without the other.
        bodyMeshes[1] = (Mesh)node.duplicate();
        bodyMeshes[1].setAppearance(0, (Appearance)((MorphingMesh)node).getAppearance(0).duplicate());
        bodyMeshes[1].getAppearance(0).setTexture(0, (Texture2D)bodyMeshes[0].getAppearance(0).getTexture(0).duplicate());
        
        //保存两条蛇的纹理引用，用于更换蛇头图片
        textures[0] = bodyMeshes[0].getAppearance(0).getTexture(0);
        textures[1] = bodyMeshes[1].getAppearance(0).getTexture(0);
    }
}
