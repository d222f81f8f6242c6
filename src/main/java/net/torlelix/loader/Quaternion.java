package net.torlelix.loader;

/**
 * Rotation quaternion stored as doubles. toMatrix returns the shared matrix array, which the next
 * call overwrites. inverse() and rotateVectorInto() need initTemps() to have run first.
 */
public class Quaternion {
	public double qx, qy, qz, qw;
	public float matrix[] = new float[16];
	public double axis[] = new double[3];
	public double epsilon = 1e-9;
	/**
	 * Shared by every instance and every call of fromVectors, which fully writes it before reading
	 * it. Concurrent fromVectors calls would write into the same array.
	 */
	static float scratch[] = new float[3];

	/**
	 * Null until initTemps(); inverse() returns temp1 itself, so a later call overwrites an
	 * earlier result.
	 */
	Quaternion temp1 = null;
	Quaternion temp2 = null;
	Quaternion temp3 = null;

	public Quaternion() {
		setIdentity();
	}

	/**
	 * Constructs a quaternion from its components, W first.
	 * 
	 * @param qw
	 *            W-component of quaternion.
	 * @param qx
	 *            X-component of quaternion.
	 * @param qy
	 *            Y-component of quaternion.
	 * @param qz
	 *            Z-component of quaternion.
	 */
	public Quaternion(float qw, float qx, float qy, float qz) {
		this.qx = qx;
		this.qy = qy;
		this.qz = qz;
		this.qw = qw;
	}

	/**
	 * Constructs a quaternion based on the provided angle (radians) and
	 * rotation axis.
	 * 
	 * @param angle
	 *            Angle of rotation in radians.
	 * @param iaxis
	 *            An array of size 3 representing the x,y,z axis of rotation.
	 */
	public Quaternion(float angle, float[] iaxis) {
		// The raw axis is copied first, so a near-zero axis is still kept as given while the
		// quaternion becomes identity.
		for (int i = 0; i < 3; i += 1)
			axis[i] = iaxis[i];
		double axisLength = Math.sqrt(iaxis[0] * iaxis[0] + iaxis[1]
				* iaxis[1] + iaxis[2] * iaxis[2]);

		if (axisLength > epsilon) {
			for (int i = 0; i < 3; i += 1)
				axis[i] = iaxis[i] / axisLength;

			// Half angle: angle = PI/2 gives s = qw = sin(PI/4) ≈ 0.7071.
			double s = Math.sin(angle * 0.5);
			qx = axis[0] * s;
			qy = axis[1] * s;
			qz = axis[2] * s;
			qw = Math.cos(angle * 0.5);
		} else { // If axis is essentially zero length, return identity
			qx = 0;
			qy = 0;
			qz = 0;
			qw = 1;
		}
	}

	/**
	 * Set this quaternion to one based on the provided angle (radians) and
	 * rotation axis.
	 * 
	 * @param angle
	 *            Angle of rotation in radians.
	 * @param iaxis
	 *            An array of size 3 representing the x,y,z axis of rotation.
	 */
	public void setAxisAngle(float angle, float[] iaxis) {
		for (int i = 0; i < 3; i += 1)
			axis[i] = iaxis[i];
		double axisLength = Math.sqrt((iaxis[0] * iaxis[0] + iaxis[1]
				* iaxis[1] + iaxis[2] * iaxis[2]));

		if (axisLength > epsilon) {
			for (int i = 0; i < 3; i += 1)
				axis[i] = iaxis[i] / axisLength;

			double s = Math.sin(angle * 0.5);
			qx = axis[0] * s;
			qy = axis[1] * s;
			qz = axis[2] * s;
			qw = Math.cos(angle * 0.5);
		} else { // If axis is essentially zero length, return identity
			qx = 0;
			qy = 0;
			qz = 0;
			qw = 1;
		}
	}

	/**
	 * Construct temporaries for fast computations.
	 */
	public void initTemps() {
		temp1 = new Quaternion();
		temp2 = new Quaternion();
		temp3 = new Quaternion();
	}

	/**
	 * Set this quaternion to one based on the provided angle and rotation
	 * axis.
	 * 
	 * @param angle
	 *            Angle of rotation in radians.
	 * @param iaxis
	 *            An array of size 3 representing the x,y,z axis of rotation.
	 */
	public void setRotationAxisAngle(float angle, float[] iaxis) {
		for (int i = 0; i < 3; i += 1)
			axis[i] = iaxis[i];
		double axisLength = Math.sqrt((iaxis[0] * iaxis[0] + iaxis[1]
				* iaxis[1] + iaxis[2] * iaxis[2]));

		if (axisLength > epsilon) {
			for (int i = 0; i < 3; i += 1)
				axis[i] = iaxis[i] / axisLength;

			double s = Math.sin(angle * 0.5);
			qx = axis[0] * s;
			qy = axis[1] * s;
			qz = axis[2] * s;
			qw = Math.cos(angle * 0.5);
		} else { // If axis is essentially zero length, return identity
			qx = 0;
			qy = 0;
			qz = 0;
			qw = 1;
		}
	}

	/**
	 * Copy the provided quaternion to this one.
	 * 
	 * @param q
	 *            Quaternion to copy.
	 */
	public void copyFrom(Quaternion q) {
		qx = q.qx;
		qy = q.qy;
		qz = q.qz;
		qw = q.qw;
	}

	/**
	 * Set this quaternion using the provided components.
	 * 
	 * @param _qx
	 *            X-component of quaternion.
	 * @param _qy
	 *            Y-component of quaternion.
	 * @param _qz
	 *            Z-component of quaternion.
	 * @param _qw
	 *            W-component of quaternion.
	 */
	public void setComponents(float _qx, float _qy, float _qz, float _qw) {
		qx = _qx;
		qy = _qy;
		qz = _qz;
		qw = _qw;
	}

	/**
	 * Returns this quaternion to the identity quaternion.
	 */
	public void setIdentity() {
		qz = 0;
		qy = 0;
		qx = 0;
		qw = 1;
	}

	/**
	 * Returns conjugate of this quaternion; result is placed into the provided
	 * quaternion.
	 * 
	 * @param res
	 *            The quaternion into which to place the conjugate.
	 */
	public void conjugateInto(Quaternion res) {
		res.qx = -qx;
		res.qy = -qy;
		res.qz = -qz;
		res.qw = qw;
	}

	/**
	 * Normalize this quaternion to unit length.
	 */
	public void normalize() {
		// A norm at or below epsilon leaves the components unchanged, so a zero quaternion stays
		// zero.
		double norm = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (norm > epsilon) {
			qx = qx / norm;
			qy = qy / norm;
			qz = qz / norm;
			qw = qw / norm;
		}
	}

	/**
	 * Inverts this quaternion into a temporary and returns it as the result.
	 * 
	 * @return Inverted quaternion.
	 */
	public Quaternion inverse() {
		// The conjugate scaled to unit length; this equals the true inverse only when this
		// quaternion has unit length.
		conjugateInto(temp1);
		temp1.normalize();
		return temp1;
	}

	/**
	 * Multiply this quaternion by the provided one and return the result.
	 * 
	 * @param b
	 *            Quaternion by which to multiply.
	 * @return The product of this quaternion and b.
	 */
	public Quaternion multiply(Quaternion b) {
		// Hamilton product this × b, with this on the left. A new object is allocated on every
		// call.
		Quaternion tr = new Quaternion();
		tr.qx = qx * b.qw + qy * b.qz - qz * b.qy + qw * b.qx;
		tr.qy = -qx * b.qz + qy * b.qw + qz * b.qx + qw * b.qy;
		tr.qz = qx * b.qy - qy * b.qx + qz * b.qw + qw * b.qz;
		tr.qw = -qx * b.qx - qy * b.qy - qz * b.qz + qw * b.qw;
		return tr;
	}

	/**
	 * Multiply this quaternion by the provided one, placing the result in the
	 * specified quaternion.
	 * 
	 * @param b
	 *            Quaternion by which to multiply.
	 * @param res
	 *            The quaternion into which to place the result.
	 */
	public void multiplyInto(Quaternion b, Quaternion res) {
		// res must be a different object from this and b, because later lines read components that
		// earlier lines already overwrote.
		res.qx = qx * b.qw + qy * b.qz - qz * b.qy + qw * b.qx;
		res.qy = -qx * b.qz + qy * b.qw + qz * b.qx + qw * b.qy;
		res.qz = qx * b.qy - qy * b.qx + qz * b.qw + qw * b.qz;
		res.qw = -qx * b.qx - qy * b.qy - qz * b.qz + qw * b.qw;
	}

	/**
	 * Scale every component of this quaternion by some value s.
	 * 
	 * @param s
	 *            Scale factor.
	 */
	public void scale(double s) {
		qx *= s;
		qy *= s;
		qz *= s;
		qw *= s;
	}

	/**
	 * Fill this quaternion with the rotation equivalent of the provided matrix
	 * r (length 16).
	 * 
	 * @param r
	 *            The matrix.
	 */
	public void fromMatrix(float r[]) {
		// Diagonal-only magnitudes; Math.max(0, …) keeps rounding from feeding a negative to sqrt
		// and producing NaN. qw is never negative. The identity matrix gives qw = sqrt(4)/2 = 1
		// and the other components 0.
		qw = Math.sqrt(Math.max(0, 1 + r[0] + r[5] + r[10])) / 2;
		qx = Math.sqrt(Math.max(0, 1 + r[0] - r[5] - r[10])) / 2;
		qy = Math.sqrt(Math.max(0, 1 - r[0] + r[5] - r[10])) / 2;
		qz = Math.sqrt(Math.max(0, 1 - r[0] - r[5] + r[10])) / 2;

		// r is column-major, so r[6] - r[9] = 4·qw·qx. Since qw ≥ 0, that difference carries the
		// sign of qx. The same holds for qy and qz.
		qx = Math.copySign(qx, r[6] - r[9]);
		qy = Math.copySign(qy, r[8] - r[2]);
		qz = Math.copySign(qz, r[1] - r[4]);
	}

	/**
	 * Returns a rotation matrix equivalent to this quaternion.
	 * 
	 * @return Rotation matrix.
	 */
	public float[] toMatrix() {
		// Q = |r + ix + jy + kz|
		float rr, rx, ry, rz, xy, zr, xz, yr, yz, xr;
		float s = 1;

		rr = (float) (qw * qw);
		rx = (float) (qx * qx);
		ry = (float) (qy * qy);
		rz = (float) (qz * qz);
		
		xy = (float) (qx * qy);
		zr = (float) (qz * qw);
		xz = (float) (qx * qz);
		yr = (float) (qw * qy);
		yz = (float) (qy * qz);
		xr = (float) (qw * qx);
		
		float norm = rx + ry + rz + rr;

		// Dividing by the squared norm gives a rotation even for a non-unit quaternion. For an
		// all-zero quaternion, s stays 1 and the 3x3 block comes out all zeros.
		if (Math.abs(norm) > 0) {
			s = 1.0f / norm;
		}

		// Column-major layout: index = column*4 + row, so matrix[4] is row 0, column 1.
		matrix[0] = (rx - ry - rz + rr) * s;
		matrix[4] = (xy - zr) * 2f * s;
		matrix[8] = (xz + yr) * 2f * s;
		matrix[12] = 0f;
		matrix[1] = (xy + zr) * 2f * s;
		matrix[5] = (-rx + ry - rz + rr) * s;
		matrix[9] = (yz - xr) * 2f * s;
		matrix[13] = 0f;
		matrix[2] = (xz - yr) * 2f * s;
		matrix[6] = (yz + xr) * 2f * s;
		matrix[10] = (-rx - ry + rz + rr) * s;
		matrix[14] = 0f;
		matrix[3] = 0f;
		matrix[7] = 0f;
		matrix[11] = 0f;
		matrix[15] = 1f;

		return matrix;
	}

	/**
	 * Computes the inner product of this quaternion with the given quaternion.
	 * 
	 * @param q
	 *            The quaternion to inner product with this quaternion.
	 */
	public double dotProduct(Quaternion q) {
		return (qx * q.qx + qy * q.qy + qz * q.qz + qw * q.qw);
	}

	/**
	 * Rotate the provided vector by this quaternion. Return the rotated vector
	 * as the result.
	 * 
	 * @param x
	 *            X-component of the vector to rotate.
	 * @param y
	 *            Y-component of the vector to rotate.
	 * @param z
	 *            Z-component of the vector to rotate.
	 * @return Rotated vector.
	 */
	public float[] rotateVector(float x, float y, float z) {
		float vector[] = new float[3];
		// This constructor takes W first, so the vector is a pure quaternion (w = 0). The result
		// is q·v·inverse().
		Quaternion vec = new Quaternion(0, x, y, z);
		if (temp1 == null)
			initTemps();
		Quaternion q = multiply(vec).multiply(inverse());
		vector[0] = (float) q.qx;
		vector[1] = (float) q.qy;
		vector[2] = (float) q.qz;
		return vector;
	}

	/**
	 * Rotates the provided vector by this quaternion and places the result in
	 * the provided space.
	 * 
	 * @param x
	 *            X-component of the vector to rotate.
	 * @param y
	 *            Y-component of the vector to rotate.
	 * @param z
	 *            Z-component of the vector to rotate.
	 * @param rv
	 *            Result vector.
	 */
	public void rotateVectorInto(float x, float y, float z, float[] rv) {
		// setComponents takes W last. temp2 can be reused for the result because it is no longer
		// read after this product.
		temp2.setComponents(x, y, z, 0);
		multiplyInto(temp2, temp3);
		temp3.multiplyInto(inverse(), temp2);
		rv[0] = (float) temp2.qx;
		rv[1] = (float) temp2.qy;
		rv[2] = (float) temp2.qz;
	}

	/**
	 * Computes the spherical linear interpolation between this quaternion and
	 * the provided quaternion (by proportion t). The result is placed into the
	 * provided result quaternion.
	 * 
	 * @param b
	 *            The second quaternion.
	 * @param t
	 *            Proportion by which to interpolate between quaternions.
	 * @param res
	 *            The quaternion into which to place the result.
	 */
	public void slerp(Quaternion b, double t, Quaternion res) {
		double r = dotProduct(b);

		// Keep quaternions in the same hemisphere
		if (r < 0) {
			// b is negated in place, so the caller's quaternion changes sign. The rotation it
			// represents stays the same.
			b.scale(-1);
			r = -r;
		}

		// Spherical interpolation unless the angle between the two
		// quaternions is small
		if ((1 - r) > 0.1) {
			double theta = Math.acos(r);
			double recipSinTheta = Math.abs(Math.sin(theta)) > 0.0 ? 1.0 / Math
					.sin(theta) : 0.0;
			double t0 = Math.sin((1 - t) * theta) * recipSinTheta;
			double t1 = Math.sin(t * theta) * recipSinTheta;

			res.qx = t0 * qx + t1 * b.qx;
			res.qy = t0 * qy + t1 * b.qy;
			res.qz = t0 * qz + t1 * b.qz;
			res.qw = t0 * qw + t1 * b.qw;
		} else { // Linear interpolation for small angle
			res.qx = (1 - t) * qx + t * b.qx;
			res.qy = (1 - t) * qy + t * b.qy;
			res.qz = (1 - t) * qz + t * b.qz;
			res.qw = (1 - t) * qw + t * b.qw;
		}
	}

	public static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * r must not be a or b, since r[0] is written before a[0] and b[0] are read for r[1].
	 */
	public static void cross(float[] a, float[] b, float[] r) {
		r[0] = a[1] * b[2] - a[2] * b[1];
		r[1] = a[2] * b[0] - a[0] * b[2];
		r[2] = a[0] * b[1] - a[1] * b[0];
	}

	public static void fromVectors(float[] u, float[] v, Quaternion q) {
		// normUV = |u||v|, and realPart = |u||v|(1 + cos angle). Paired with u×v and normalized,
		// this gives the half-angle rotation from u to v. Example: u = (1,0,0), v = (0,1,0) gives
		// (0, 0, 1, 1), normalized to (0, 0, 0.7071, 0.7071), a 90° turn about z.
		float normUV = (float) Math.sqrt(dot(u, u) * dot(v, v));
		float realPart = normUV + dot(u, v);

		if (realPart < 1e-6f * normUV) {
			/*
			 * If u and v are exactly opposite, rotate 180 degrees around an
			 * arbitrary orthogonal axis. Axis normalization can happen later,
			 * when we normalize the quaternion.
			 */
			realPart = 0;
			// Picks a vector orthogonal to u, using the larger of u[0] and u[2] so it is not near
			// zero. For u = (0,1,0) this gives (0,0,1).
			if (Math.abs(u[0]) > Math.abs(u[2])) {
				scratch[0] = -u[1];
				scratch[1] = u[0];
				scratch[2] = 0;
			} else {
				scratch[0] = 0;
				scratch[1] = -u[2];
				scratch[2] = u[1];
			}
		} else {
			/*
			 * Otherwise, build quaternion the standard way.
			 */
			cross(u, v, scratch);
		}

		// If u or v has zero length, normUV and the cross product are both 0. The quaternion stays
		// all zeros because normalize skips it.
		q.setComponents(scratch[0], scratch[1], scratch[2], realPart);
		q.normalize();
	}

}
