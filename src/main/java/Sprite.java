import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions and sizes are in world units, 1024 per tile; posY grows upward and paint flips it for
 * a 128-pixel-high screen.
 */
public final class Sprite {
    private int kind;        // 0=돌, 1=다이너마이트, 2=터진 블록, 3=폭발
    private int frameIndex;  // 블록 애니메이션 프레임 번호
    public int posX;         // X 위치
    public int posY;         // Y 위치
    private int speed;       // 수평 속도
    private int velocityY;   // Y방향 속도
    private int bounces;     // 남은 바운스 횟수
    public int life;         // 남은 생명시간, 0이면 제거
    private int elapsed;     // 애니메이션 경과 시간
    public int width;        // 월드 단위 크기 (캐시)
    public int height;
    private int rawWidth;    // 원본 이미지 크기
    private int rawHeight;
    private boolean onGround; // 바닥에 닿았는지
    private int offsetX;     // 폭발 이펙트 내부 흔들림 오프셋
    private int offsetY;
    private int imageIndex;  // 폭발 이미지 인덱스

    // 스프라이트를 새로 설정한다
    public final void setup(int kind, int frame, int life, int x, int y, int speed, int velocityY) {
        this.kind = kind;
        frameIndex = frame;
        posX = x;
        posY = y;
        this.speed = speed;
        this.velocityY = velocityY;
        // Raw sizes must be set before the kind 3 branch below, since randomizeOffset takes its
        // offset range from them.
        rawWidth = rawWidth(kind, frameIndex);
        width = scaledWidth(kind, frameIndex);
        rawHeight = rawHeight(kind, frameIndex);
        height = scaledHeight(kind, frameIndex);

        // 종류별 바운스 횟수와 설정
        bounces = 0;
        if (kind == 0) bounces = 2;       // 보통 돌은 2회 바운스
        else if (kind == 1) bounces = 3;  // 다이너마이트는 3회 바운스

        this.life = life;
        elapsed = 0;

        // 폭발 이펙트일 때만 추가 처리
        if (this.kind == 3) {
            Level.addShakeX(life);
            Level.vibrate(life);
            randomizeOffset();   // 폭발 내부 흔들림 시작 위치
        }
    }

    // 스프라이트를 제거한다 (생명시간을 0으로)
    public final void stop() {
        life = 0;
    }

    // 종류(kind)와 프레임(frame)에 맞는 원본 이미지 너비를 반환한다
    private static int rawWidth(int kind, int frame) {
        if (kind == 0) return Level.maxStoneImage.getWidth();
        if (kind == 1) return Level.dynamiteSprite.getWidth();
        if (kind == 2) return Level.blockExplImages[frame].getWidth();
        if (kind == 3) return TileMap.tileWidth * 3;
        return 0;
    }

    // 종류(kind)와 프레임(frame)에 맞는 원본 이미지 높이를 반환한다
    private static int rawHeight(int kind, int frame) {
        if (kind == 0) return Level.maxStoneImage.getHeight();
        if (kind == 1) return Level.dynamiteSprite.getHeight();
        if (kind == 2) return Level.blockExplImages[frame].getHeight();
        if (kind == 3) return TileMap.tileWidth * 3;
        return 0;
    }

    // 원본 너비(픽셀)를 월드 단위 너비로 변환해 반환한다
    public static int scaledWidth(int kind, int frame) {
        // A 24-pixel image on 16-pixel tiles gives 24 * 1024 / 16 = 1536 units. Kind 3 always
        // comes out as 3072, three tiles.
        return rawWidth(kind, frame) * 1024 / TileMap.tileWidth;
    }

    // 원본 높이(픽셀)를 월드 단위 높이로 변환해 반환한다
    public static int scaledHeight(int kind, int frame) {
        return rawHeight(kind, frame) * 1024 / TileMap.tileWidth;
    }

    // 돌/다이너마이트는 수평 속도가 있으면 true, 폭발은 항상 true
    public final boolean canStand() {
        if ((kind == 0 || kind == 1) && speed != 0) return true;
        return kind == 3;
    }

    // 폭발 이펙트 내부 흔들림 오프셋을 랜덤으로 새로 정한다
    private void randomizeOffset() {
        // 랜덤 폭발 이미지 선택
        imageIndex = SheriffCanvas.randomInt(0, Level.explosionImages.length - 1);
        int w = Level.explosionImages[imageIndex].getWidth();
        int h = Level.explosionImages[imageIndex].getHeight();
        // 기준 위치에서 오른쪽/아래로 더할 오프셋
        offsetX = SheriffCanvas.randomInt(0, rawWidth - w - 1);
        offsetY = SheriffCanvas.randomInt(0, rawHeight - h - 1);
    }

    public final void update(int dt) {
        if (life <= 0) return;

        // 스프라이트 생명시간 감소
        life -= dt;
        if (life <= 0) {
            life = 0;
            // 다이너마이트 수명 종료 시 폭발 이펙트 생성
            if (kind == 1) {
                // Centres the explosion on the dynamite: a 1024-unit stick and the 3072-unit
                // explosion shift it by -1024 on each axis.
                Level.spawnEffect(3, 0, 1000, posX + (width - scaledWidth(3, 0)) / 2, posY + (height - scaledHeight(3, 0)) / 2, 0, 0);
            }
        }

        elapsed += dt;

        // 폭발 스프라이트: 50마다 내부 흔들림 오프셋 갱신
        if (kind == 3) {
            // Subtracting keeps the leftover time, so re-rolls stay on a steady 50-unit cadence;
            // the return means explosions never move.
            if (elapsed >= 50) {
                elapsed -= 50;
                randomizeOffset();
            }
            return;
        }

        // 중력 적용
        velocityY -= 48 * dt;          // 중력 가속 (음수 = 아래 방향)
        if (-velocityY > 10240) velocityY = -10240; // 최대 낙하 속도 제한

        // Speeds are stored times 1024 per unit of dt; the division truncates toward zero, so very
        // slow motion can round to no movement.
        int newX = posX + speed * dt / 1024;       // 수평 이동
        int newY = posY + velocityY * dt / 1024;   // 수직 이동

        if (kind == 0 || kind == 1) {
            // 보통 돌/다이너마이트는 레이캐스트로 충돌을 처리한다
            if (speed < 0) {
                // 왼쪽 방향 이동 충돌 확인
                if (TileMap.raycast(posX, posY, newX, posY, 1)) {
                    // 파괴 가능한 블록(type 10)이면 뚫고 이동
                    Entity hitObj = Level.findObjectAt(TileMap.hitX / 1024, TileMap.hitY / 1024);
                    if (hitObj != null && hitObj.type == 10) {
                        posX = newX;
                    } else {
                        // 벽에 막혔으면 타일 오른쪽 경계에 바싹 붙이고 속도 멈춤
                        posX = (TileMap.hitX / 1024 + 1) << 10;
                        speed = 0;
                    }
                } else {
                    posX = newX;
                }
            }
            if (speed > 0) {
                // 오른쪽 방향 이동 충돌 확인
                if (TileMap.raycast(posX + width - 1, posY, newX + width - 1, posY, 2)) {
                    Entity hitObj = Level.findObjectAt(TileMap.hitX / 1024, TileMap.hitY / 1024);
                    if (hitObj != null && hitObj.type == 10) {
                        posX = newX;
                    } else {
                        // 벽에 막혔으면 타일 왼쪽 경계에 바싹 붙이고 속도 멈춤
                        posX = ((TileMap.hitX / 1024) << 10) - width;
                        speed = 0;
                    }
                } else {
                    posX = newX;
                }
            }

            onGround = false;
            if (newY != posY) {
                if (velocityY >= 0) {
                    // 상승 중: 충돌 없이 그냥 이동
                    posY = newY;
                } else {
                    // 하강 중: 아래로 레이캐스트해서 바닥 확인
                    int rayX = posX + width / 2;
                    // For posY 5300 the ray starts at 5119, just under this cell's floor; if newY
                    // stays above 5120 it starts at posY instead.
                    int rayStart = (posY / 1024) << 10; // 현재 셀 시작
                    if (rayStart < newY) rayStart = posY;

                    if (TileMap.raycast(rayX, rayStart - 1, rayX, newY, 3)) {
                        // 바닥에 닿음: 타일 위쪽 경계에 착지
                        posY = (TileMap.hitY / 1024 + 1) << 10;
                        if (bounces > 0) {
                            // 남은 바운스 횟수 있으면 반사
                            velocityY = -velocityY * 3 / 4;
                            bounces--;
                        } else {
                            // 바운스 끝: 정지
                            onGround = true;
                            velocityY = 0;
                            if (kind == 1) speed = 0; // 다이너마이트는 착지 시 수평 이동 멈춤

                            if (kind == 0) {
                                // 보통 돌은 수평 속도가 점점 줄어 멈춤
                                if (speed > 0) {
                                    // The clamp stops friction from pushing the stone past zero
                                    // into the other direction.
                                    speed -= 5 * dt;
                                    if (speed < 0) speed = 0;
                                } else {
                                    speed += 5 * dt;
                                    if (speed > 0) speed = 0;
                                }
                            }
                        }
                    } else {
                        // 바닥 없으면 자유 낙하
                        posY = newY;
                        // 화면 아래로 완전히 벗어났으면 제거
                        if (posY < -height) life = 0;
                    }
                }
            } else {
                // newY == posY: 떨어지지 않을 만큼 느린 경우 바닥 접촉으로 처리
                onGround = true;
            }

        } else {
            // 나머지 (터진 블록)는 충돌 무시하고 바로 이동
            posY = newY;
            posX = newX;
        }
    }

    public final void paint(Graphics g) {
        if (life <= 0) return;

        // 월드 좌표를 타일 크기로 곱해 화면 좌표로 변환
        int sx = posX * TileMap.tileWidth / 1024 - TileMap.scrollX;
        // The image's raw height is subtracted so that posY marks the bottom edge of the sprite on
        // screen.
        int sy = 128 - (posY * TileMap.tileHeight / 1024 - TileMap.scrollY) - rawHeight + 1;

        // 화면 밖이면 그리지 않음
        if (sx + rawWidth <= 0 || sy + rawHeight <= 0) return;
        if (sx >= 128 || sy >= 128) return;

        if (kind == 0) {
            // 보통 돌 그리기
            SheriffCanvas.drawImageAligned(Level.maxStoneImage, sx, sy, Graphics.TOP | Graphics.LEFT, g, Level.mirrorDraw);

        } else if (kind == 1) {
            // 다이너마이트: 착지 / 왼쪽이동 / 오른쪽이동 중 애니메이션 선택
            int anim = 0;
            if (onGround) anim = 1;
            else if (speed < 0) anim = 2;
            else if (speed >= 0) anim = 3;
            // Frames advance every 100 units of elapsed, which only setup resets for dynamite.
            Level.dynamiteSprite.drawFrame(anim, Level.dynamiteSprite.frameFor(anim, elapsed / 100, 0), sx, sy, false, g);

        } else if (kind == 2) {
            // 파괴된 블록 애니메이션 프레임 그리기
            SheriffCanvas.drawImageAligned(Level.blockExplImages[frameIndex], sx, sy, Graphics.TOP | Graphics.LEFT, g, Level.mirrorDraw);

        } else if (kind == 3) {
            // 폭발 이미지를 오프셋 위치에 그리기 (내부 흔들림 효과)
            int imgX = sx + offsetX;
            int imgY = sy + offsetY;
            SheriffCanvas.drawImageAligned(Level.explosionImages[imageIndex], imgX, imgY, Graphics.TOP | Graphics.LEFT, g, Level.mirrorDraw);
        }
    }
}
